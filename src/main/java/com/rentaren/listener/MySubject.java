/*
 * Concrete subject whose operation prints a line, then notifies every registered observer.
 */
package com.rentaren.listener;

public class MySubject extends AbstractSubject{

    @Override
    public void operation(int id, int state) {
        System.out.println("update self!");
        notifyObservers(id, state);
    }
}
