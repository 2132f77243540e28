/*
 * Supplies the DDL for the six-column m_t table through getSchema; IF NOT EXISTS lets it run on a
 * database that already has the table.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the m_t table; upgrades leave it unchanged.
 */
public final class ExperimentTableSchema implements SchemaMigration {
  @Override
  public final String getSchema() {
    return "CREATE TABLE IF NOT EXISTS m_t (_id INTEGER PRIMARY KEY, m_n TEXT, m_i INTEGER, l_s_t INTEGER, c3 INTEGER, d TEXT);";
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
