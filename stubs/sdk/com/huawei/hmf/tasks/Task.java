// Stand-in for Huawei's com.huawei.hmf.tasks.Task (HMS is not available here): a task that has
// already ended, so a listener is called as soon as it is added.
package com.huawei.hmf.tasks;

public class Task<T> {
	private final Exception exception;

	public Task(Exception exception) {
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public Exception getException() {
		return exception;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
