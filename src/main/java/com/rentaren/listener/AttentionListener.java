/*
 * Observer callback that AbstractSubject.notifyObservers invokes with an id and a state.
 */
package com.rentaren.listener;

/**
 * 观察者
 * 
 */
public interface AttentionListener {
    public void updateState(int id, int state);
}
