package app.stats;

import rule.Rule;

/**
 * The rule a scheduled stats upload carries (parcelled in ParcelHolder): whether the upload is due.
 */
public abstract class StatsRequest implements Rule {
}
