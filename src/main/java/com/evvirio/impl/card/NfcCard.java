/*
 * Holds the state of one NFC card as a plain data object: hex ID, name, creation time, type,
 * counters, content status, file list and optional read and write passwords. Setting a password
 * also sets the matching protected flag, which hasReadPassword and hasWritePassword report. Cards
 * compare equal by ID alone. Files are looked up by exact name in the list set through setFiles.
 */
package com.evvirio.impl.card;

import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardFile;
import com.evvirio.iot.card.CardIdentifier;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * NfcCard
 * 
 */
public class NfcCard implements Card, Serializable {

	private String cardId;
	private String name;
	private long createdTime;

	/**
	 * fileAmount and fileLength keep whatever callers set and are not derived from the file list;
	 * getFileCount counts the list instead.
	 */
	private int fileAmount;
	private int fileLength;
	private boolean readProtected;
	private boolean writeProtected;
	private String readPassword = null;
	private String writePassword = null;
	private int contentStatus;
	private int reserved;

	private int type;
	
	private List<CardFile> files;
	
	public NfcCard() {

	}

	public final void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public final void setFileAmount(int fileAmount){
		this.fileAmount = fileAmount;
	}
	
	private boolean isReadProtected() {
		return readProtected;
	}

	private void setReadProtected(boolean protectedRead) {
		this.readProtected = protectedRead;
	}

	private boolean isWriteProtected() {
		return writeProtected;
	}

	private void setWriteProtected(boolean protectedWrite) {
		this.writeProtected = protectedWrite;
	}

	private String getReadPassword() {
		return readPassword;
	}

	private String getWritePassword(){
		return writePassword;
	}

	private void setReserved(int reserved) {
		
	}

	public final void setContentStatus(int status) {
		this.contentStatus = status;
	}
	
	@Override
	public int getContentStatus() {
		return contentStatus;
	}
	
	@Override
	public int getSize() {
		return 2041850;
	}

	@Override
	public boolean hasReadPassword() {
		return readProtected;
	}

	/**
	 * A null password clears the read-protected flag, and any non-null value sets it;
	 * setWritePassword follows the same rule for writing.
	 */
	@Override
	public void setReadPassword(String password) {
		this.readPassword = password;
		setReadProtected(password != null);
	}

	@Override
	public boolean hasWritePassword() {
		return writeProtected;
	}

	@Override
	public void setWritePassword(String password) {
		this.writePassword = password;
		setWriteProtected(password != null);
	}

	@Override
	public int getType() {
		return this.type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public long getCreatedTime() {
		return this.createdTime;
	}

	public final void setCreatedTime(long time) {
		this.createdTime = time;
	}

	@Override
	public String getId() {
		return this.cardId;
	}

	public final void setId(String id) {
		this.cardId = id;
	}

	@Override
	public CardIdentifier getCID() {
		return null;
	}
	
	@Override
	public List<CardFile> listFile() {
		return this.files;
	}

	public final void setFiles(List<CardFile> files){
		this.files = files;
	}
	
	/**
	 * Returns the first file whose name matches exactly, or null for a null name, an unset list or
	 * no match; the search walks the list linearly.
	 */
	@Override
	public CardFile getCardFile(String fileName) {
		if (fileName == null) {
			return null;
		}
		if (this.files == null) {
			return null;
		}
		Iterator<CardFile> iterator = files.iterator();
		while (iterator.hasNext()) {
			CardFile file = iterator.next();
			if (file.getName().equals(fileName)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Equality rests only on the card ID, so two cards with the same ID compare equal whatever
	 * their names or files.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof NfcCard)) {
			return false;
		}
		NfcCard card = (NfcCard) o;
		if (card.getId().equals(this.cardId)) {
			return true;
		}
		return false;
	}

	@Override
	public int getFileCount() {
		// An unset list counts as zero files.
		if(files == null){
			return 0;
		}
		return files.size();
	}

	@Override
	public int getFileAmount() { 
		return this.fileAmount;
	}

	@Override
	public int getFileLength() {
		return this.fileLength;
	}


}
