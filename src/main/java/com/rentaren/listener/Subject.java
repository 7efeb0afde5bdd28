/*
 * Subject contract: add and del manage AttentionListener observers, and notifyObservers passes id
 * and state to them.
 */
package com.rentaren.listener;

/**
 * 抽象主題
 * 
 */
public interface Subject {
    public void add(AttentionListener observer);
    public void del(AttentionListener observer);
    public void operation(int id, int state);
    public void notifyObservers(int id, int state);
}
