/*
 * Holds the outcome of one request: a kind code, status, parsed body and any error. In
 * HttpFetcher, -1 marks an exception and -2 a status of 400 or more; the body constructor sets 0.
 */
package app.net2;

/**
 * 请求结果的封装.
 * 一般由响应的解析结果 + statusCode 组成.
 * 规定 Parser 解析返回的解析结果必须是 FetchResult 格式, 这样可以加上一些附加字段.
 */
public class FetchResult {
  public int kind;
  // 默认 200
  public int statusCode = 200;
  public Object body;
  public Throwable error;

  public FetchResult(Object body) {
    this.kind = 0;
    this.body = body;
  }

  public FetchResult(int kind) {
    this.kind = kind;
  }

  public FetchResult(int kind, int statusCode) {
    this(kind, statusCode, null);
  }

  public FetchResult(int kind, int statusCode, Throwable error) {
    this.kind = kind;
    this.statusCode = statusCode;
    this.error = error;
  }

  @Override
  public String toString() {
    return "";
  }
}
