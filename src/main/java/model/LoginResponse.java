package model;

/**
 * Reply of the contractor server's contractor/app/login. On failure code says why (10001 wrong
 * user or password, 10002 logged out, 10003 frozen); on success result carries the token.
 */
public class LoginResponse {

    private boolean success;

    private int code;

    private Result result;

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
