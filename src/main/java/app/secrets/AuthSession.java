/*
 * A signed-in session that supplies the headers to add to each service request.
 */
package app.secrets;

import java.util.Map;

public interface AuthSession {
   Map<String, String> getHeaders();
}
