/*
 * Holds one file entry of a card image: name, declared length, creation time, data offset, rights
 * and file ID, plus an optional local File with a copy of its bytes. CardImageParser fills these
 * fields through the setters. isCached and getFileSize then check the local copy on disk. equals
 * and hashCode share the same four fields, so equal entries hash alike.
 */
package com.evvirio.impl.card;

import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardFile;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * 卡片文件内部类
 */
public class CardFileImpl implements CardFile, Serializable {

	private String name = "";
	private int length;
	private long createdTime;

	private long offset;
	private long rights;
	private int fileId;
	private boolean encrypted;

	private File file;

	/**
	 * Returns the on-disk size of the local copy, or 0 when no File has been set.
	 */
	public final long getFileSize() {
		if(this.file != null){
			return this.file.length();
		}
		return 0;
	}
	
	public final int getFileId() {
		return fileId;
	}

	public final void setFileId(int id) {
		this.fileId = id;
	}

	public final void setLength(int length) {
		this.length = length;
	}

	public final long getOffset() {
		return offset;
	}

	public final void setOffset(long offset) {
		this.offset = offset;
	}

	public final long getRights() {
		return rights;
	}

	public final void setRights(long rights) {
		this.rights = rights;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public final void setFile(File file) {
		this.file = file;
	}


	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getLength() {
		return this.length;
	}

	@Override
	public long getCreatedTime() {
		return this.createdTime;
	}

	/**
	 * A file counts as cached only when a local File exists and its on-disk size equals the
	 * declared length. For example, length 512 with a 512-byte file returns true, while a 300-byte
	 * partial copy returns false.
	 */
	@Override
	public boolean isCached() {
		if(this.file == null){
			return false;
		}else if(this.file.length() == this.length){
			return true;
		}
		return false;
	}


	@Override
	public File getFile() {
		return this.file;
	}

	/**
	 * Identity covers name, offset, rights and length only; fileId, createdTime and the local File
	 * are ignored, so two entries differing only in ID compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		if(!(o instanceof CardFileImpl)){
			return false;
		}
		CardFileImpl file = (CardFileImpl)o;
		if(!file.getName().equals(this.name)){
			return false;
		}
		if(file.getOffset() != this.offset
			|| file.getRights() != this.rights
			|| file.getLength() != this.length){
			return false;
		}
		return true;
	}

	/**
	 * Hashes exactly the four fields equals compares, which keeps the two consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, offset, rights, length);
	}

	@Override
	public Card getCard() {
		return null;
	}

	@Override
	public int getAmount() {
		return 0;
	}
}
