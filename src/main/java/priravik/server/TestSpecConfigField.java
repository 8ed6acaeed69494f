package priravik.server;

/**
 * One option a plugin takes in a test specification, with its default value.
 */
public class TestSpecConfigField {

    private String m_sName;
    private String m_sDefaultValue;

    public TestSpecConfigField(String sName, String sDefaultValue) {
        m_sName = sName;
        m_sDefaultValue = sDefaultValue;
    }

    public String getName() {
        return m_sName;
    }

    public String getDefaultValue() {
        return m_sDefaultValue;
    }
}
