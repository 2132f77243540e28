/*
 * Empty abstract base that OkHttpEngine extends to implement HttpEngine; it declares no members of
 * its own.
 */
package app.net;

import app.net.HttpEngine;

public abstract class AbstractHttpEngine implements HttpEngine {

}
