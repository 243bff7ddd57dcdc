/*
 * One filter option with type, help text, value map and operators. The fields are package-private.
 */
package eu.torveren.client4jira.json;

import java.util.List;
import java.util.Map;

public class ActivityStreamOption {
    boolean unique;
    String type;
    String name;
    String key;
    String helpText;
    Map<String, String> values;
    List<ActivityStreamOptionOperator> operators;
}
