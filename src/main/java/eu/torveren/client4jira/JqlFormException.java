/*
 * Checked exception with no message that carries an error code and a form reference.
 */
package eu.torveren.client4jira;

class JqlFormException extends Exception {

    final int errorCode;
    final JqlFilterFormEdit form;

    JqlFormException(JqlFilterFormEdit edit, int errorCode) {
        super();
        form = edit;
        this.errorCode = errorCode;
    }

}
