/*
 * Retries loginWithParams on the UI thread with the original activity and params, without swapping
 * a finishing activity.
 */
package com.privirix.qcsdk;

class LoginInitErrorRunnable implements Runnable {
    final LoginInitErrorTask task;

    LoginInitErrorRunnable(LoginInitErrorTask loginInitErrorTask) {
        this.task = loginInitErrorTask;
    }

    @Override
    public void run() {
        task.owner.loginWithParams(task.activity, task.params);
    }
}
