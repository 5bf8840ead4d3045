package server;

/**
 * One endpoint: turns a request into the body the client reads.
 */
public interface Api {
	String answer(Req q) throws Exception;
}
