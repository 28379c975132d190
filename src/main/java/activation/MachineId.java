/*
 * Pairs a hardware identifier with the kind of source it came from; each source carries a prefix
 * that buildInstanceId adds to the instance ID when it is not empty.
 */
package activation;

public class MachineId {

    private final String identifier;

    private final IdSource source;

    public MachineId(String identifier, IdSource source) {
        this.identifier = identifier;
        this.source = source;
    }

    public String getIdentifier() {
        return identifier;
    }

    public IdSource getSource() {
        return source;
    }

    public static enum IdSource {
        /**
         * Only REG has a non-empty prefix; the other three add nothing to the instance ID.
         */
        BIOS(""),
        REG("R"),
        DISK(""),
        MAC("");

        private final String prefix;

        private IdSource(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }
}
