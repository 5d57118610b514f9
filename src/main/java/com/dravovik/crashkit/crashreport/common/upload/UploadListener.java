package com.dravovik.crashkit.crashreport.common.upload;

public interface UploadListener {

	/**
	 * Called once the network and policy checks have passed, before the first upload stage.
	 */
	public void onUploadStart(int cmd);

	/**
	 *
	 * @param cmd
	 *            请求命令字
	 * @param response
	 *            server返回的响应体
	 * @param sendedByteCount
	 *            发送的字节数
	 * @param receivedByteCount
	 *            收到的字节数
	 * @param isSucceed
	 *            本次上传流程是否成功
	 * @param errorMsg
	 *            错误描述
	 */
	public void onUploadEnd(int cmd, Object response, long sendedByteCount,
			long receivedByteCount, boolean isSucceed, String errorMsg);

}
