/*
 * Holds the settings needed to open a database connection: driver, URL, user, password, and the
 * database's type and version, all as plain strings. The constructor sets every field at once, and
 * each setter replaces one field, with no checks on any value.
 */
package com.ralrazo.db;

// Contains the connect information for a database
public
  class SQLConnInfo
{
  /**
   * Driver string as passed in; this class loads no driver class.
   */
  private
    String msDBDriver;

  private
    String msURL;

  private
    String msUserID;

  /**
   * Kept in memory as given and returned unchanged by getPassword.
   */
  private
    String msPassword;

  /**
   * Type and version are kept as free text; nothing here restricts them to known values.
   */
  private
    String msDBType;

  private
    String msDBVersion;

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public
    SQLConnInfo(
      final String asDBDriver,
      final String asURL,
      final String asUserID,
      final String asPassword,
      final String asDBType,
      final String asDBVersion )
  {
    // Null arguments are accepted and stored as null.
    msDBDriver = asDBDriver;
    msURL = asURL;
    msUserID = asUserID;
    msPassword = asPassword;
    msDBType = asDBType;
    msDBVersion = asDBVersion;
  }

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public void setDBDriver( final String asDBDriver )  { msDBDriver = asDBDriver; }
  public String getDBDriver() { return msDBDriver; }

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public void setURL( final String asURL )  { msURL = asURL; }
  public String getURL() { return msURL; }

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public void setUserID( final String asUserID )  { msUserID = asUserID; }
  public String getUserID() { return msUserID; }

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public void setPassword( final String asPassword )  { msPassword = asPassword; }
  /**
   * Setters can change a field after construction, so one instance shared between callers reflects
   * whichever value was set last.
   */
  public String getPassword() { return msPassword; }

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public void setDBType( final String asDBType )  { msDBType = asDBType; }
  public String getDBType() { return msDBType; }

  //-----------------------------------------------------------------------
  //-----------------------------------------------------------------------
  public void setDBVersion( final String asDBVersion )  { msDBVersion = asDBVersion; }
  public String getDBVersion() { return msDBVersion; }
}
