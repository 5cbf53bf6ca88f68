/*
 * Immutable pair of a backend name and an accompanying extra string.
 */
package event.storage;

public final class BackendInfo {
  public final String backendName;
  public final String extra;

  public BackendInfo(String backendName, String extra) {
    this.backendName = backendName;
    this.extra = extra;
  }
}
