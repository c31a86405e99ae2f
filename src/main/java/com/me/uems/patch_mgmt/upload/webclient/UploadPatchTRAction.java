/*
 * Builds the query behind an upload-patches list view. getSelectQuery extends the base view query
 * with a left join to a derived table of upload rows with STATUS_ID 221 and their status label and
 * image, matched on patch and language. It exposes those columns under UploadedPatchDetails
 * aliases. setCriteria then reads the language, scanStatus, uploadStatus and platform request
 * parameters and ANDs filters onto a supersede-based base criteria. For the
 * uploadRequiredPatchesView view it also filters to a patch list computed from the selected
 * values. When building the filters fails, the error is logged and the filters are not applied,
 * while the base class setCriteria still runs.
 */
package com.me.uems.patch_mgmt.upload.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class UploadPatchTRAction extends DCViewRetrieverAction {

    static Logger out = Logger.getLogger(UploadPatchTRAction.class.getName());

    /**
     * The base query must already contain PMPatchLocation, since the derived table is joined to it
     * on PATCHID and LANGUAGEID.
     */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.getSelectQuery(customViewId, viewCtx);

        SelectQuery updQuery = new SelectQueryImpl(
            Table.getTable("UploadedPatchDetails"));

        Join updJoin = new Join("UploadedPatchDetails", "ConfigStatusDefn",
            new String[] {"STATUS_ID"}, new String[] {"STATUS_ID"}, Join.LEFT_JOIN);
        updQuery.addJoin(updJoin);
        // Only upload rows with STATUS_ID 221 enter the derived table. Patches without such a row
        // still appear through the left join, with null upload columns.
        updQuery.setCriteria(new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"),Integer.valueOf(221), QueryConstants.EQUAL));
        updQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "UPLOAD_ID"));
        updQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
        updQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
        updQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "STATUS_ID"));
        updQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "UPLOADED_TIME"));
        updQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "SIZE"));
        updQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        updQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "IMAGE_NAME"));
        // The derived table reuses the name UploadedPatchDetails, so the later criteria on that
        // table name, such as the STATUS_ID filters in setCriteria, refer to this subquery.
        DerivedTable updDTab = new DerivedTable("UploadedPatchDetails",
            updQuery);
        Join updDTJoin = new Join(Table.getTable("PMPatchLocation"), updDTab,
            new String[] {"PATCHID", "LANGUAGEID"},
            new String[] {"PATCH_ID", "LANGUAGEID"},
            Join.LEFT_JOIN);
        selectQuery.addJoin(updDTJoin);
        
        // Each column gets a table-qualified alias. LABEL and IMAGE_NAME come from
        // ConfigStatusDefn through the subquery.
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID", "UploadedPatchDetails.PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID", "UploadedPatchDetails.LANGUAGEID"));
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "STATUS_ID", "UploadedPatchDetails.STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "UPLOADED_TIME", "UploadedPatchDetails.UPLOADED_TIME"));      
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "SIZE", "UploadedPatchDetails.SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LABEL", "UploadedPatchDetails.LABEL"));
        selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "IMAGE_NAME", "UploadedPatchDetails.IMAGE_NAME"));
        
        return selectQuery;
    }

	/**
	 * A non-numeric language, scanStatus or uploadStatus throws into the catch below, so none of
	 * this class's filters is set. The base class's setCriteria runs afterwards in every case.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		request.getParameter("approveStatus");
		String languadeId = request.getParameter("language");
		String scanStatus = request.getParameter("scanStatus");
		String uploadStatus = request.getParameter("uploadStatus");
		String platFormId = request.getParameter("platform");
		
		 try {
	            // Scan status 2 both selects the pending-upload filter and disables the
	            // uploadStatus filter further down.
	            int uploadPendingPatch = 2;
	            // A missing or empty scanStatus becomes -1. A non-numeric value throws, which skips all
	            // filtering.
	            int sStatus = Integer.parseInt(
	                Optional.ofNullable(scanStatus).filter(s -> !s.isEmpty()).orElse("-1"));


	            // The joins have to be present before the supersede criteria is used, because that
	            // criteria references Patch and PMPatchType columns.
	            joinSupersedeReqTables(selectQuery);
	            Criteria criteria = getSupersede();

	            ArrayList<Long> languagesInNetwork = PatchUtil.getInstance().getLanguagesInNetwork();
	            // Adding 0 lets the unfiltered case also match LANGUAGEID 0 rows. The same list is
	            // passed to getMissingUploadPatch.
	            languagesInNetwork.add(Long.valueOf(0L));
	           
	            
	            if(languadeId != null && !languadeId.equals("") && !languadeId.equals("-1"))
	            {
	            	// A chosen language still matches LANGUAGEID 0 rows; for example, language=3
	            	// gives LANGUAGEID IN (0, 3).
	            	int[] langauges=new int[] {0, Integer.parseInt(languadeId)};
	            	criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langauges, QueryConstants.IN));
	            }
	            else {
                    criteria = criteria.and(Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                        languagesInNetwork.toArray(), 8);
                }

	            // For this view the patch set comes only from the selected values and the
	            // scanStatus branch is skipped. The uploadStatus, platform and store filters below
	            // still apply.
	            if(viewCtx.getUniqueId().equalsIgnoreCase("uploadRequiredPatchesView"))
                {
                    String[] selectedPatches = request.getParameterValues("selectedValues[]");

                    Optional<String[]> showUploadSuccessPatch = Optional.ofNullable(request.getParameterValues("showUploadSuccessPatch"));
                    boolean showUploadSuccess=false;

                    if(showUploadSuccessPatch.isPresent()) {
                    	Optional<String> val = Arrays.stream(showUploadSuccessPatch.get()).findFirst();

                    	// Only the first showUploadSuccessPatch value counts. A value of true, in
                    	// any letter case, loosens the upload check in getUploadRequiredPatch.
                    	showUploadSuccess = val.map(s -> s.equalsIgnoreCase("true")).orElse(false);

                    }

                    List<Long> patchList = getUploadRequiredPatch(selectedPatches,showUploadSuccess);

		              criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchList.toArray(), QueryConstants.IN));
	            }
	            
	            // Filter by scan status
	            else if(scanStatus != null && !scanStatus.equals("") && !scanStatus.equals("-1"))
	            {
	            	// missingPatch and yetToUpload both hold 1. scanStatus 1 lists the patches
	            	// from getMissingUploadPatch, and 1 is also the STATUS_ID value matched in the
	            	// pending branch.
	            	int missingPatch = 1;
	                int yetToUpload = 1;
	                if(missingPatch == sStatus) {
	                    ArrayList missingPatches = PatchUploadUtil.getMissingUploadPatch(languagesInNetwork);
	                    criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), missingPatches.toArray(), QueryConstants.IN));
	                }
	                else if(uploadPendingPatch == sStatus) {
                        Stream<Long> uploadRequiredPatchFromCollection = PatchUploadUtil.getUploadRequiredPatchFromCollection().stream();
                        Stream<Long> dependencyPatchesFromCollection = PatchUploadUtil.getDependencyPatchesFromCollections().stream();

	                    // Patch IDs from both collections are merged and de-duplicated before they
	                    // form the IN list.
	                    criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Stream.concat(uploadRequiredPatchFromCollection, dependencyPatchesFromCollection).distinct().toArray(), QueryConstants.IN));
	                   // A null STATUS_ID also counts here; it is what the left join gives for a
	                   // patch with no row in the derived table.
	                   criteria=criteria.and(
	                   new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"),yetToUpload,QueryConstants.EQUAL).or(
	                       new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"),null,QueryConstants.EQUAL)));
	                }
	              
	            }

	            // Filter by uploadStatus
	            if(uploadPendingPatch != sStatus && uploadStatus != null && !uploadStatus.equals("") && !uploadStatus.equals("-1"))
	            {	                
	                // uploadStatus 1 becomes a null STATUS_ID match, which selects patches with no
	                // joined upload row. Any other value is compared directly; for example,
	                // uploadStatus=221 keeps rows whose STATUS_ID is 221.
	                Integer uploadStatusValue = uploadStatus.equals("1")? null: Integer.parseInt(uploadStatus);
	                criteria = criteria.and(new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), uploadStatusValue, QueryConstants.EQUAL));
	            }

	            if(platFormId != null && !platFormId.equals("") && !platFormId.equals("-1") )
	            {
	            	// The platform value is passed on as a string, so it is never parsed and
	            	// cannot throw here.
	            	criteria = criteria.and(new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), platFormId, QueryConstants.EQUAL));
	            }

	            // Applies only outside SAS and only when the base query already has
	            // PatchStoreLocation. It keeps rows whose store STATUS_ID is neither 222 nor 221,
	            // or is null.
	            if(!CustomerInfoUtil.getInstance().isSAS() && selectQuery.getTableList().contains(Table.getTable("PatchStoreLocation"))){
	                Column patchStoreLocationStatusID = Column.getColumn("PatchStoreLocation", "STATUS_ID");	                
	                Criteria downloadNotSuccess = new Criteria(patchStoreLocationStatusID, Integer.valueOf(222), QueryConstants.NOT_EQUAL).and(new Criteria(patchStoreLocationStatusID, Integer.valueOf(221), QueryConstants.NOT_EQUAL));	                
	                downloadNotSuccess = downloadNotSuccess.or(new Criteria(patchStoreLocationStatusID, null, QueryConstants.EQUAL));	                
	                criteria = criteria.and(downloadNotSuccess);	                
	            }
	            
	            selectQuery.setCriteria(criteria);
	            // Distinct collapses the duplicate rows that the added joins can produce for one
	            // patch.
	            selectQuery.setDistinct(Boolean.TRUE);
	            
	            // The SQL is generated only so it can be logged.
	            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
	            out.log(Level.INFO," UploadPatchTRAction Query  ----- " + sQuery);
	        } catch (Exception ee) {
	        	out.log(Level.WARNING," Exception while rendering Upload patch view. ",ee);
	        }

		super.setCriteria(selectQuery, viewCtx);
	}
	/**
	 * Table names are compared ignoring case, so a join that the base view already has is not
	 * added twice. Both joins start from Patch, so the base query must include that table.
	 */
	private static void joinSupersedeReqTables(SelectQuery selectQuery) {
		BiPredicate<SelectQuery,String> containsTable =  (query,table) ->
		query.getTableList().stream()
		.map(Table::getTableName)
		.anyMatch(table::equalsIgnoreCase);

		if(Boolean.FALSE.equals(containsTable.test(selectQuery,"PatchDetails"))) {
			selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN));
		}
		if(Boolean.FALSE.equals(containsTable.test(selectQuery,"PMPatchType"))) {
			selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN));
		}
	}

	/**
	 * Picks one of three base criteria in order. When the extension is supported, its criteria is
	 * returned. Otherwise, when superseded patches are enabled, it is ISSUPERCEDED 0 with a
	 * supported patch type. In the remaining case it is ISSUPERCEDED 0 with PMPatchType STATUS 0.
	 */
	private static Criteria getSupersede() {
		Column patchIsSuperseded = Column.getColumn("Patch", "ISSUPERCEDED");
		Column pptStatus = Column.getColumn("PMPatchType", "STATUS");

		if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
			return PatchDBHandler.getSupersededPatchExtensionSupportCri();
		}

		if(PatchDBHandler.isSupersededPatchesEnabled()) {
			return new Criteria(patchIsSuperseded, 0, QueryConstants.EQUAL)
			.and(new Criteria(pptStatus, PatchUtil.getInstance()
					.SupportedPatchTypes(), QueryConstants.IN));
		}
		return new Criteria(patchIsSuperseded, 0, QueryConstants.EQUAL)
				.and(new Criteria(pptStatus, 0, QueryConstants.EQUAL));
	}

	/**
	 * Returns an empty list when nothing is selected. Otherwise the selected IDs are parsed as
	 * longs (a non-numeric one throws to the caller), and the upload-required patches and their
	 * dependency patches are merged without duplicates. Passing true for showUploadSuccessPatch
	 * switches to PatchUploadUtil.uploadPatch and a non-strict dependency check.
	 */
	private List<Long> getUploadRequiredPatch(String[] selectedPatches,boolean showUploadSuccessPatch) {
    	if(selectedPatches==null) {
    		return new ArrayList();
    	}
    	
    	boolean strictUploadCheck = !showUploadSuccessPatch;
    	Function<List<HashMap<String, String>>, List<Long>> function = strictUploadCheck ? PatchUploadUtil.uploadRequiredPatchId() : PatchUploadUtil.uploadPatch();
    	
		List<Long> selectedPatchList = new ArrayList<String>(Arrays.asList(selectedPatches)).stream().mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
		
		Stream<Long> uploadRequiredPatch = PatchUploadUtil.getUploadPatches(selectedPatchList, function).stream();
		Stream<Long> uploadRequiredDepPatch = PatchUploadUtil.getUploadReqDepPatchesFor(selectedPatchList, strictUploadCheck).stream();
		
		return Stream.concat(uploadRequiredPatch, uploadRequiredDepPatch).distinct().collect(Collectors.toList());
	}
}
