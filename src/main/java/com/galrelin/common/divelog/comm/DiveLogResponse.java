/*
 * One page of server logs, plus the page count that decides whether the list asks for more.
 */
package com.galrelin.common.divelog.comm;

import com.galrelin.common.divelog.log.DiveLogHeader;

import java.util.List;

/**
 * One page of the server's dive logs.
 */
public class DiveLogResponse {
	public List<DiveLogHeader> logs;
	public int totalPages;
}
