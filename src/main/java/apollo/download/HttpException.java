/*
 * An exception carrying a numeric status code next to its message. throwForResponse always throws:
 * codes 400 to 599 keep the HTTP status, any 3xx code becomes 493, and anything else becomes 494,
 * e.g. 200 gives 494.
 */
package apollo.download;

public class HttpException extends Exception {
   public int code;

   public HttpException(int code, String message) {
      super(message);
      this.code = code;
   }

   public HttpException(int code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
   }

   public HttpException(int code, Throwable cause) {
      super(cause);
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }

   public static HttpException throwForResponse(int statusCode, String statusText) throws HttpException {
      String error = "Unhandled HTTP response: " + statusCode + " " + statusText;
      if (statusCode >= 400 && statusCode < 600) {
         throw new HttpException(statusCode, error);
      } else if (statusCode >= 300 && statusCode < 400) {
         throw new HttpException(493, error);
      } else {
         throw new HttpException(494, error);
      }
   }
}
