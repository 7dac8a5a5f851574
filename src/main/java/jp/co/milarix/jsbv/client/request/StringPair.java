/*
 * Immutable key/value string pair. The constructor is private, so instances are made only through
 * StringPairBuilder.
 */
package jp.co.milarix.jsbv.client.request;

public class StringPair {
    public final String key;
    public final String value;

    private StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static class StringPairBuilder{
        private String key;
        private String value;

        public StringPairBuilder setKey(String key){
            this.key = key;
            return this;
        }

        public StringPairBuilder setValue(String value){
            this.value = value;
            return this;
        }

        /**
         * A key or value that was never set stays null. Each call makes a new pair from the
         * builder's current state, so one builder can produce several pairs.
         */
        public StringPair build(){
            return new StringPair(this.key, this.value);
        }
    }

}
