// Stand-in for the JDBC-ODBC bridge driver that left the JDK with Java 8 and that no registry serves.
// Only the class is here, so that getConnURL can load it by name for odbc, Excel and Access urls.
package sun.jdbc.odbc;

public class JdbcOdbcDriver {
}
