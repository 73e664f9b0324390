// Stand-in for the application server's message bundles. A message id is its text.
package jeus.util.message;

import java.text.MessageFormat;

public class JeusMessageBundles {
    public static String getMessage(String messageId, Object... params) {
        return MessageFormat.format(messageId, params);
    }
}
