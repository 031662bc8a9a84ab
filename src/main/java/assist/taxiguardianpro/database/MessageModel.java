/*
 * Plain holder of one message: its id, body text, owner and sender user ids, with a getter and
 * setter for each and no checks.
 */
package assist.taxiguardianpro.database;

/**
 * Message data read from and written to the messages table.
 */
public class MessageModel 
{
	private String body;
	/**
	 * The ids stay 0 and body null until set; AppTest.keep sets only messageID and body.
	 */
	private int messageID, ownerUserID, userIDSender;

	public int getMessageID() 
	{
		return messageID;
	}
	
	public void setMessageID(int messageID) 
	{
		this.messageID = messageID;
	}
	
	public String getBody() 
	{
		return body;
	}
	
	public void setBody(String body) 
	{
		this.body = body;
	}
	
	public int getOwnerUserID() 
	{
		return ownerUserID;
	}
	
	public void setOwnerUserID(int ownerUserID) 
	{
		this.ownerUserID = ownerUserID;
	}
	
	public int getUserIDSender() 
	{
		return userIDSender;
	}
	
	public void setUserIDSender(int userIDSender) 
	{
		this.userIDSender = userIDSender;
	}
}
