package priravik.server;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every call to a JDBC driver loaded through a private class loader (the jars in ext/).
 * DriverManager only uses drivers whose class the caller's loader can see, so the driver is
 * registered wrapped in this class.
 */
public class SQLDriverShim implements Driver
{
  private Driver m_driver;

  public SQLDriverShim(Driver d)
  {
    m_driver = d;
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    return m_driver.connect(url, info);
  }

  public boolean acceptsURL(String url) throws SQLException
  {
    return m_driver.acceptsURL(url);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    return m_driver.getPropertyInfo(url, info);
  }

  public int getMajorVersion()
  {
    return m_driver.getMajorVersion();
  }

  public int getMinorVersion()
  {
    return m_driver.getMinorVersion();
  }

  public boolean jdbcCompliant()
  {
    return m_driver.jdbcCompliant();
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    return m_driver.getParentLogger();
  }
}
