package app.net2;

/**
 * dispatchResponse calls onFailure for a status of 400 or more, else onSuccess, possibly with
 * null.
 */
public interface ResultCallback {
  /** 成功 : 可以处理解析后的 Result 结果. **/
  void onSuccess(FetchResult result);
  /** 失败 : 可以处理异常. **/
  void onFailure(Exception e);
}
