// Stand-in for the RongCloud push config (plain: the app builds it with no options).
package io.rong.push.pushconfig;

public class PushConfig {
    public static class Builder {
        public PushConfig build() { return new PushConfig(); }
    }
}
