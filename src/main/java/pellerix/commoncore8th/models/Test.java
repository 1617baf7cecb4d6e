/*
 * Holds the token of one tests row, as GetTests reads it.
 */
package pellerix.commoncore8th.models;

public class Test {
    private String token;

    public Test(String token) { this.token = token; }

    public String getToken() { return token; }
}
