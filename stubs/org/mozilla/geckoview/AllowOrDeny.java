// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
