package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.OptionalInt;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Adds the Patch, PMPatchType and PatchDetails joins in the form that fits whether the superseded
 * patches extension is supported or not.
 */
public class SupersedeUtil {

	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	private SupersedeUtil() {

	}

	/**
	 * Joins the source table to Patch and PMPatchType. When the superseded patches
	 * extension is supported, PatchDetails is joined as well and supersedence is
	 * tracked from PatchDetails; otherwise the ISSUPERCEDED flag in Patch and the
	 * supported patch types are used.
	 * 
	 * @param query query
	 * @param sourceTable source table name
	 * @param colName column / value associates with the source table 
	 * @param supersedeCri adjusts the supersede extension criteria
	 */
	public static void joinSupersedeExtension(SelectQuery query, String sourceTable, String colName,
			UnaryOperator<Criteria> supersedeCri) {
		final Column sourcePatchId = Column.getColumn(sourceTable, colName);
		final Column patchPatchId = Column.getColumn("Patch", "PATCHID");
		final Criteria patchIdCri = new Criteria(sourcePatchId, patchPatchId, QueryConstants.EQUAL);

		final Supplier<Column> isSupersede = (() -> Column.getColumn("Patch", "ISSUPERCEDED"));
		final Supplier<Column> status = (() -> Column.getColumn("PMPatchType", "STATUS"));
		final Supplier<Column> pmpTypePatchId = (() -> Column.getColumn("PMPatchType", "PATCHID"));
		final Supplier<Column> patchDetailsPatchId = (() -> Column.getColumn("PatchDetails", "PATCHID"));

		final Supplier<Criteria> patchDetailsCri = (() -> {
			return new Criteria(patchPatchId, patchDetailsPatchId.get(), QueryConstants.EQUAL);
		});
		final Supplier<Criteria> statusCri = () -> {
			return new Criteria(status.get(), SupportedPatchTypes(),
					QueryConstants.IN);
		};
		final Supplier<Criteria> joinPMPCri = () -> {
			return new Criteria(patchPatchId, pmpTypePatchId.get(), QueryConstants.EQUAL);
		};
		final Supplier<Criteria> supersedeCri1 = () -> {
			return new Criteria(isSupersede.get(), 0, QueryConstants.EQUAL);
		};

		// Method references and suppliers run only on get(). This means
		// getSupersededPatchExtensionSupportCri and SupportedPatchTypes are called only in the
		// branch that uses them.
		final Supplier<Criteria> supersedeExtCri = PatchDBHandler::getSupersededPatchExtensionSupportCri;
		// supersedeCri is applied only in this branch. Without the extension it is ignored, and
		// ISSUPERCEDED = 0 plus the supported status types filter instead.
		if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {

			// Join Patch, PMPatchType and PatchDetails
			Join join1 = new Join(sourceTable, "Patch", patchIdCri, Join.INNER_JOIN);
			Join join2 = new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" },
					Join.INNER_JOIN);
			Join join3 = new Join("Patch", "PatchDetails",
					(patchDetailsCri.get()).and(supersedeCri.apply(supersedeExtCri.get())), Join.INNER_JOIN);
			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);
		} else {
			// Join Patch and PMPatchType

			Join join1 = new Join(sourceTable, "Patch", patchIdCri.and(supersedeCri1.get()), Join.INNER_JOIN);
			Join join2 = new Join("Patch", "PMPatchType", joinPMPCri.get().and(statusCri.get()), Join.INNER_JOIN);

			query.addJoin(join1);
			query.addJoin(join2);
		}
	}

	/**
	 * Same as joinSupersedeExtension, for a query that already joins Patch: the
	 * existing Patch join is pointed at the given source patchId column instead of
	 * adding a new Patch join.
	 * 
	 * @param query The query
	 * @param sourcePatchId The column representing the source patchId
	 * @param supersedeCri adjusts the supersede extension criteria
	 */
	public static void joinSupersedeExtensionWithoutPatchJoin(SelectQuery query, Column sourcePatchId,
			UnaryOperator<Criteria> supersedeCri) {
		final Column patchPatchId = Column.getColumn("Patch", "PATCHID");
		final Supplier<Column> status = (() -> Column.getColumn("PMPatchType", "STATUS"));
		final Supplier<Column> pmpTypePatchId = (() -> Column.getColumn("PMPatchType", "PATCHID"));
		final Supplier<Column> patchDetailsPatchId = (() -> Column.getColumn("PatchDetails", "PATCHID"));

		final Supplier<Criteria> patchIdCri = (() -> {
			return new Criteria(sourcePatchId, patchPatchId, QueryConstants.EQUAL);
		});

		final Supplier<Criteria> patchDetailsCri = (() -> {
			return new Criteria(patchPatchId, patchDetailsPatchId.get(), QueryConstants.EQUAL);
		});
		final Supplier<Criteria> statusCri = () -> {
			return new Criteria(status.get(), SupportedPatchTypes(),
					QueryConstants.IN);
		};
		final Supplier<Criteria> joinPMPCri = () -> {
			return new Criteria(patchPatchId, pmpTypePatchId.get(), QueryConstants.EQUAL);
		};

		final Supplier<Criteria> supersedeExtCri = PatchDBHandler::getSupersededPatchExtensionSupportCri;
		if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {

			// Only the first join whose referenced table is Patch is redirected, and setCriteria
			// replaces its whole condition. If no join references Patch, nothing is redirected,
			// yet the joins below still name Patch.
			final OptionalInt index = IntStream.range(0, query.getJoins().size())
					.filter(i -> ((Join) query.getJoins().get(i)).getReferencedTableName().equalsIgnoreCase("Patch"))
					.findFirst();

			if (index.isPresent()) {
				// Update joinCriteria to reference redefined PatchID
				((Join) query.getJoins().get(index.getAsInt())).setCriteria(patchIdCri.get());
			}
			Join join1 = new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" },
					Join.INNER_JOIN);
			Join join2 = new Join("Patch", "PatchDetails",
					(patchDetailsCri.get())
							.and(supersedeCri.apply(supersedeExtCri.get())),
					Join.INNER_JOIN);

			query.addJoin(join1);
			query.addJoin(join2);
		} else {
			// Without the extension the existing Patch join stays as it is. Only the status filter
			// is added, and supersedeCri is not used.
			Join join = new Join("Patch", "PMPatchType", joinPMPCri.get().and(statusCri.get()), Join.INNER_JOIN);
			query.addJoin(join);
		}
	}

	/**
	 * Join PatchDetails when the supersede extension is supported and return superseded Criteria
	 * @param query
	 * @param sourcePatchId
	 * @param supercededCriteria
	 * @return criteria for superseded
	 */
	public static Criteria joinSupersedeExtension(SelectQuery query, Column sourcePatchId,
			int[] supercededCriteria) {
		// The returned criteria is not added to the query; the caller must apply it. Patch and
		// PMPatchType are expected in the query.
		final Column pmpTypePatchId = new Column("PMPatchType", "PATCHID");
		final Supplier<Column> status = () -> new Column("PMPatchType", "STATUS");
		final Supplier<Column> isSuperseded  = () -> new Column("Patch", "ISSUPERCEDED");

		final Criteria pmpTypeCri = new Criteria(sourcePatchId, pmpTypePatchId, QueryConstants.EQUAL);

		final Supplier<Criteria> supersedeExtCri = PatchDBHandler::getSupersededPatchExtensionSupportCri;

		if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
			boolean containsPatchDetailTable = containsTable("PatchDetails", query);
			// PatchDetails is joined only when absent, so repeated calls do not add a second join.
			if (!containsPatchDetailTable) {
				Join join = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
						Join.INNER_JOIN);
				query.addJoin(join);
			}

			// With the extension, supercededCriteria is ignored.
			return pmpTypeCri.and(supersedeExtCri.get());
		} else {
			return pmpTypeCri.and(new Criteria(status.get(), supercededCriteria, QueryConstants.IN))
					.and(new Criteria(isSuperseded.get(), 0 ,QueryConstants.EQUAL));
		}
	}

	/**
	 * Check the table is present in the query
	 *
	 * @param tableName table name
	 * @param query query
	 * @return true the table present, else not
	 */
	public static boolean containsTable(String tableName, SelectQuery query) {
		// Compares table names ignoring case, not aliases.
		return query.getTableList().stream().map(Table::getTableName)
				.anyMatch(table -> table.equalsIgnoreCase(tableName));
	}

	/**
	 * Returns status values 0 and 6 by default, and only 0 when ENABLE_SUPERSEDED is false. A
	 * missing setting fails on unboxing; that failure, like any other, is logged and keeps {0, 6}.
	 * Each call returns a new array.
	 */
	public static int[] SupportedPatchTypes() {
		int[] supported = {0, 6};
		try {
			final Boolean fullySupercededAlone = (Boolean) PatchDBHandler.getInstance().getPatchDataBaseSetting()
					.get("ENABLE_SUPERSEDED");
			if (!fullySupercededAlone)
				supported = new int[] {0};
		} catch (final Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting supportedpatchtypes", e);
		}
		return supported;
	}

}
