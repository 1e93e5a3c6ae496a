/*
 * Wraps a stored reference entity for the admin table. Name, uploader, upload date, format version
 * and the inactive flag are forwarded to the entity; species, build and builder details come from
 * subclasses. It also holds a sample-usage count that the manager panel sets, and deletion checks
 * that count.
 */
package bd.nexus.admin.references;

import bd.domainentities.core.CnRefBase;

import legacy.bd.util.CompletionException;

public abstract class AbstractCnRefModel<T extends CnRefBase> {
	protected final T underlying;
	/**
	 * Cached count, 0 until updateUsage is called; it is only as fresh as the last refresh.
	 */
	protected int usage = 0;

	public AbstractCnRefModel(T ref) {
		underlying = ref;
	}

	public String getName() {
		return underlying.getName();
	}

	public String getUploader() {
		return underlying.getUploader();
	}

	public Integer getNumberInUse() {
		return usage;
	}

	public String getUploadedTimeStr() {
		return underlying.getUploadDate();
	}

	public String getFileFormatVersion() {
		return underlying.getFileFormatVer();
	}

	public abstract String getSpecies();

	public abstract String getBuild();

	public abstract String getBuilderVersion();

	public abstract int getBuilderBuildNumber();

	public Boolean getInactive() {
		return underlying.getInactive();
	}

	void deleteFromServer() {
		// With usage 2 this throws and leaves the entity untouched; only a count of 0 or less
		// reaches delete.
		if (usage > 0) {
			throw new CompletionException(
					"The reference is being used by " + usage + " sample, and cannot be overwritten.");
		} else {
			underlying.delete();
		}
	}

	void updateUsage(int usage) {
		this.usage = usage;
	}

	void updateInactive(boolean value) {
		underlying.updateInactive(value);
	}

}
