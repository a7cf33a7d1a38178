/*
 * A thread whose run method calls invoke on the ActionRunner given at construction.
 */
package app.worker;

import app.di.ActionRunner;

public final class WorkerThread extends Thread {

    public final ActionRunner task;

    public WorkerThread(ActionRunner task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.invoke();
    }
}
