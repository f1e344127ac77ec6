/*
 * Token-shortage exception whose message is built from the remaining tokens and, if the cost is
 * positive, from the cost.
 */
package com.torlelin.cloudserver.api;

public class NotEnoughTokensException extends CloudServerRuntimeException {
	private long tokens;
	private long cost;
	private static final long serialVersionUID = 1969821695957703381L;
	
	public NotEnoughTokensException(long tokens) {
		this(tokens, -1);
	}
	
	public NotEnoughTokensException(long tokens, long cost) {
		super("");
		this.tokens = tokens;
		this.cost = cost;
	}
	
	@Override
	public String getMessage() {
		// A cost of -1 (from the one-argument constructor) or 0 leaves the cost out. For example,
		// tokens 3 gives "There are 3 tokens left".
		if (cost <= 0)
			return String.format("There are %d tokens left", tokens);
		else
			return String.format("Reservation requires %d tokens. There are %d tokens left", cost, tokens);
	}
}
