// Stand-in for the interface of the RSCore core service (package rs.core, another app): the calls
// that this app makes on it.
package rs.core;

interface CoreInterface {
    void showExtensionSettings(String name);
    void executeScenario(String scenario);
    // The core's extensions as a JSON array.
    String getExtensions();
}
