/*
 * Holds a report name that package code can change; toString returns the name for display.
 */
package bd.nexus.admin;

/**
 * Simple named report description
 */
public class BasicReport {
    private String name;
    BasicReport(String name) {
        this.name = name;
    }

    void setName(String reportName) {
        name = reportName;
    }

    public String getName(){ return name;}

    @Override
    public String toString() {
        return name;
    }
}
