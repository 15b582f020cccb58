// Stand-in for the host platform's RequestContext: the context of the current request; here one
// context for the whole process, carrying the current user (default "1").
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    private volatile String userId = "1";

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
