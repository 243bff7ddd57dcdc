/*
 * Receives a string and puts it into some text target.
 */
package eu.torveren.client4jira;

public interface TextSink {
	public abstract void setText2( String text );
}
