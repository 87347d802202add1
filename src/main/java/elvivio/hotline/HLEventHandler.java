package elvivio.hotline;

/**
 * Receives what the server sends; the library's caller implements it and adds it to a
 * connection with addHLEventHandler.
 */
public interface HLEventHandler {

	public void handleChat(String chat);

	public void handleMessage(int sock, String nick, String msg);

	public void handleUserChange(int sock, String nick, int icon, int color);

	public void handleUserLeave(int sock);

	public void handleNewsPost(String post);

	public void handleAgreement(String agreement);

	public void handleTaskComplete(int trans);

	public void handleTaskError(int trans, String error);

	public void handleUserList(int trans, HLProtocol.hx_userlist_hdr[] users);

	public void handleUserInfo(int trans, String info);

	public void handleFileList(int trans, HLProtocol.hx_filelist_hdr[] files);

	public void handleNews(int trans, String news);

}
