/*
 * Holds a response made of a book icon, a list of Node entries, a result code, a description, a
 * status and a total, each with a getter and setter. Node is declared inside Book and holds string
 * fields for one entry, such as contId, imageUrl and playUrl. The setters only assign, so nothing
 * checks the values passed in.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class Book implements HttpParamModel {
	private String bookIcon;
	/**
	 * Stays null until setNodes is called; getNodes returns this same list object, so changes made
	 * through it show up here.
	 */
	private ArrayList<Node> nodes;
	private int resultCode;
	private String resultDesc;
	private int status;
	private int total;
	

	public String getBookIcon() {
		// Turns a null icon into an empty string so callers need no null check; the field itself
		// stays null.
		return bookIcon==null?"":bookIcon;
	}

	public ArrayList<Node> getNodes() {
		return nodes;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public int getStatus() {
		return status;
	}

	public int getTotal() {
		return total;
	}

	public void setBookIcon(String bookIcon) {
		this.bookIcon = bookIcon;
	}

	public void setNodes(ArrayList<Node> nodes) {
		this.nodes = nodes;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotal(int total) {
		this.total = total;
	}
   /**
    * Node is an inner class, not static, so creating one in Java code needs an enclosing Book
    * instance, as in book.new Node().
    */
   public class Node implements HttpParamModel{
	   private String name;
	   private String authToken;
	   private String imageUrl;
	   private String contId;
	   private String updateTime;
	   private String WD_CLIENT_TYPE;
	   private String OutRequestSource;
	   private String fileTimeSpan;
	   private String playUrl;
	   public String getAuthToken() {
		return authToken;
	   }
	   public String getContId() {
		return contId;
	   }
	   public String getFileTimeSpan() {
		return fileTimeSpan;
	   }
	   public String getImageUrl() {
		return imageUrl;
	   }
	   public String getName() {
		return name;
	   }
	   public String getOutRequestSource() {
		return OutRequestSource;
	   }
	   public String getPlayUrl() {
		return playUrl;
	   }
	   public String getUpdateTime() {
		return updateTime;
	   }
	   public String getWD_CLIENT_TYPE() {
		return WD_CLIENT_TYPE;
	}
	   public void setAuthToken(String authToken) {
		this.authToken = authToken;
	   }
	   public void setContId(String contId) {
		this.contId = contId;
	   }
	   public void setFileTimeSpan(String fileTimeSpan) {
		this.fileTimeSpan = fileTimeSpan;
	   }
	   public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	   }
	   public void setName(String name) {
		this.name = name;
	   }
	   public void setOutRequestSource(String outRequestSource) {
		// The parameter differs from the field only in the case of its first letter, so this
		// assigns the field without this; giving the parameter the field's exact name would shadow
		// it and assign the parameter to itself.
		OutRequestSource = outRequestSource;
	   }
	   public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	   }
	   public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	   }
	   public void setWD_CLIENT_TYPE(String wD_CLIENT_TYPE) {
		// Same case difference as in setOutRequestSource: wD_CLIENT_TYPE is the parameter and
		// WD_CLIENT_TYPE is the field.
		WD_CLIENT_TYPE = wD_CLIENT_TYPE;
	   }
   }
}
