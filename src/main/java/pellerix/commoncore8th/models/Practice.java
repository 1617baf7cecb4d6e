/*
 * Holds the token of one practices row, as GetPractices reads it.
 */
package pellerix.commoncore8th.models;

public class Practice {
    private String token;

    public Practice(String token) { this.token = token; }

    public String getToken() { return token; }
}
