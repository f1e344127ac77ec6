/*
 * Serializable value holder for one device's audio input line and output line. Each side has a
 * name, a host, a port, a path and a full path, all held as strings behind plain getters and
 * setters. Nothing is computed or checked: each field starts null and holds whatever its setter
 * last stored. The full path is not built from the host, port and path by this class.
 */
package com.torlelin.cloudserver.api;

import java.io.Serializable;

public class AudioLineInfo implements Serializable {
	/**
	 * The serialization version is fixed, so serialized copies written by another build can still
	 * be read while the field set stays compatible.
	 */
	private static final long serialVersionUID = 2998610996982887634L;
	private String inLineName;
	private String inLineAudioHost;
	/**
	 * The port is kept as a string, so no numeric range or format is enforced here.
	 */
	private String inLineAudioPort;

	private String outLineName;
	private String outLineAudioHost;
	private String outLineAudioPort;

	private String inLineAudioPath;
	private String outLineAudioPath;
	
	private String inLineFullPath;
	private String outLineFullPath;
	
	
	public String getInLineFullPath() {
		return inLineFullPath;
	}

	public void setInLineFullPath(String inLineFullPath) {
		this.inLineFullPath = inLineFullPath;
	}

	public String getOutLineFullPath() {
		return outLineFullPath;
	}

	public void setOutLineFullPath(String outLineFullPath) {
		this.outLineFullPath = outLineFullPath;
	}

	public String getInLineAudioPath() {
		return inLineAudioPath;
	}

	public void setInLineAudioPath(String inLineAudioPath) {
		this.inLineAudioPath = inLineAudioPath;
	}

	public String getOutLineAudioPath() {
		return outLineAudioPath;
	}

	public void setOutLineAudioPath(String outLineAudioPath) {
		this.outLineAudioPath = outLineAudioPath;
	}

	public String getInLineName() {
		return inLineName;
	}
	public void setInLineName(String inLineName) {
		this.inLineName = inLineName;
	}
	public String getInLineAudioHost() {
		return inLineAudioHost;
	}
	public void setInLineAudioHost(String inLineAudioHost) {
		this.inLineAudioHost = inLineAudioHost;
	}
	public String getInLineAudioPort() {
		return inLineAudioPort;
	}
	public void setInLineAudioPort(String inLineAudioPort) {
		this.inLineAudioPort = inLineAudioPort;
	}
	public String getOutLineName() {
		return outLineName;
	}
	public void setOutLineName(String outLineName) {
		this.outLineName = outLineName;
	}
	public String getOutLineAudioHost() {
		return outLineAudioHost;
	}
	public void setOutLineAudioHost(String outLineAudioHost) {
		this.outLineAudioHost = outLineAudioHost;
	}
	public String getOutLineAudioPort() {
		return outLineAudioPort;
	}
	public void setOutLineAudioPort(String outLineAudioPort) {
		this.outLineAudioPort = outLineAudioPort;
	}
	
}
