// Stand-in for Huawei's com.huawei.hmf.tasks.OnCompleteListener (HMS is not available here).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
