/*
 * Holds one quizzes row as GetQuizzes reads it and UpdateQuiz writes it back. synced is the only
 * field with a setter, so a caller can mark a loaded quiz synced and hand it to UpdateQuiz.
 */
package pellerix.commoncore8th.models;

public class Quiz {
    private long id;
    private String origin;
    private String origin_token;
    private boolean synced;

    public Quiz(long id, String origin, String origin_token, boolean synced) {
        this.id = id;
        this.origin = origin;
        this.origin_token = origin_token;
        this.synced = synced;
    }

    public long getId() { return id; }
    public String getOrigin() { return origin; }
    public String getOrigin_token() { return origin_token; }
    public boolean getSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
}
