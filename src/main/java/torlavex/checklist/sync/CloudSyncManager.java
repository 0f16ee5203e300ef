package torlavex.checklist.sync;

/**
 * Handed from ChecklistActivity to ChecklistAdapter. No member of it is used yet.
 */
public class CloudSyncManager {
}
