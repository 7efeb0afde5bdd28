/*
 * Keeps a Vector of AttentionListener observers, and notifyObservers calls updateState(id, state)
 * on each in the order they were added. An observer added twice is called twice, and del removes
 * one occurrence.
 */
package com.rentaren.listener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 抽象主題
 * 
 */
public abstract class AbstractSubject implements Subject{
	private Vector<AttentionListener> vector = new Vector<AttentionListener>();

	@Override
	public void add(AttentionListener observer) {
		vector.add(observer);
	}

	@Override
	public void del(AttentionListener observer) {
		vector.remove(observer);
	}

	@Override
	public void notifyObservers(int id, int state) {
		Enumeration<AttentionListener> enumo = vector.elements();
		while (enumo.hasMoreElements()) {
			enumo.nextElement().updateState(id, state);
		}
	}
}
