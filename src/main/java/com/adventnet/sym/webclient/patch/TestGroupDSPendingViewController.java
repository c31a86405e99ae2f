/*
 * Builds the database query behind a web table that lists patches waiting for download to branch
 * offices for one patch collection, chosen by the collId request parameter. getSelectQuery checks
 * the request, then getBaseQuery builds an inner query that pairs each collection patch with
 * itself and with each of its dependencies, keeping only branch-office download status rows with
 * one of four status ids. getMetaQuery wraps that inner query as a derived table named "baseQuery"
 * and adds display lookups, and getReferenceQuery builds a flat, single-level form of the same
 * data for the inherited rearrangeJoins. At request time setCriteria adds search, sort and a
 * computed Dependended_For column. The methods share no fields, only string column aliases: a name
 * set in getBaseQuery must match, character for character, the name that getMetaQuery and
 * setCriteria read back.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no instance state apart from the static logger. Each method takes its input from the
 * ViewContext, mainly the collId request parameter, which getSelectQuery, getBaseQuery and
 * getReferenceQuery each read and check on their own.
 */
public class TestGroupDSPendingViewController extends DCMetaQueryVRAction  {

 /**
  * Shared by all methods; several INFO entries write the full generated SQL on every call.
  */
 private static final Logger out = Logger.getLogger(TestGroupDSPendingViewController.class.getName());
    /**
     * Reads the value at index 2 of the first ACTableViewConfig row in the view's configuration
     * and hands it, with the context, to getSelectQuery, which does all the work; exceptions from
     * getSelectQuery propagate to the caller.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    { 
        DataObject tableViewDO=viewCtx.getModel().getViewConfiguration();
       Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }

    /**
     * Checks run in this order before any query is built: a missing collId throws, a non-numeric
     * one throws NumberFormatException from parseLong, a value of zero or less throws, and a
     * disabled direct-download setting throws. For example, collId=0 fails with a message naming
     * the view. Because these exceptions propagate, a bad request fails here rather than inside
     * getBaseQuery, which only logs its own errors.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
    {
    out.log(Level.FINE, "Entered into TestGroupDSPendingViewController for download pending patches");
    HttpServletRequest servletRequest = viewCtx.getRequest();
    String viewName = viewCtx.getUniqueId();
    String paramValue = servletRequest.getParameter("collId");
    if( paramValue== null){
        throw new Exception("collectionID is null for view  : "+ viewName);
    }
    // A value such as "12a" makes parseLong throw NumberFormatException; nothing here catches it.
    Long collectionId = Long.parseLong(paramValue);
    if ( collectionId <= 0)
    {
       throw new Exception("Collection id is less than or equal to 0 for View: "+ viewName);
    }    
    // Checked only after the id is valid, so a bad id is reported first even when direct download
    // is off.
    if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
       throw new Exception("Direct download not enabled so skipping this view");
    }             
    
    SelectQuery metaQuery = null;
    // The derived table must be named "baseQuery": getMetaQuery hardcodes that table name in most
    // of its Column references, and setCriteria rebuilds its CASE columns against the same alias.
    SelectQuery subQuery = getBaseQuery(viewCtx);
    DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
    metaQuery = getMetaQuery(subQueryTable);        

    // The flat reference query is built from the same request. rearrangeJoins receives both
    // queries, and its result replaces the meta query only when it is non-null.
    SelectQuery referenceQuery = getReferenceQuery(viewCtx);
    SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);  
    
    if(interChangedQuery!=null){
       metaQuery = interChangedQuery;
    }

    return metaQuery;
   }

   /**
    * Builds the outer query over the derived table. Its join columns and selected columns are the
    * base query's column aliases, such as "p.PATCHID", not real table columns. Any exception is
    * logged and the partly built query is still returned, so the result is never null.
    */
   protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab)
   { 
          final String methodName = "getMetaQuery";
          SelectQuery selectQuery = new SelectQueryImpl(baseQueryDtab);
          out.log(Level.INFO, "In testGroupDSDownloadPendingPatchesView method name is ", methodName);
          try
          {
                // Patch and PatchDetails are both matched on p.PATCHID, the patch to download. For
                // a dependency row, the bulletin and description therefore describe the
                // dependency, not the collection patch that pulled it in.
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Patch"),  new String[]{"p.PATCHID"}, new String[]{"PATCHID"},Join.INNER_JOIN));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchDetails"),  new String[]{"p.PATCHID"}, new String[]{"PATCHID"},Join.INNER_JOIN));
                // OSLanguage and ConfigStatusDefn are inner joins, so a base row whose language id
                // or status id has no lookup row drops out of the view.
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("OSLanguage"),  new String[]{"BODownloadStatus.LANGUAGEID"}, new String[]{"LANGUAGEID"},Join.INNER_JOIN));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ConfigStatusDefn"),  new String[]{"BODownloadStatus.STATUS_ID"}, new String[]{"STATUS_ID"},Join.INNER_JOIN));
                // A left join keeps rows whose error code has no entry; ErrorCodeToKBUrl.KB_URL is
                // then null for them.
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ErrorCodeToKBUrl"),  new String[]{"BODownloadStatus.ERROR_CODE"}, new String[]{"ERROR_CODE"},Join.LEFT_JOIN));                    
                // Joined from the Patch table added above rather than from the derived table, so
                // it gives the severity of the patch in the row.
                selectQuery.addJoin(new Join("Patch","PMSeverity",new String[]{"SEVERITYID"},new String[]{"SEVERITYID"},Join.INNER_JOIN));
               
                // Name and alias are both "p.PATCHID", so the outer result keeps the key name the
                // base query used.
                Column patchIdColumn = new Column("baseQuery", "p.PATCHID");
                patchIdColumn.setColumnAlias("p.PATCHID");    
                Column bulletIdColumn = new Column("Patch", "BULLETINID", "Patch.BULLETINID");
                Column severityIdColumn = new Column("Patch", "SEVERITYID", "Patch.SEVERITYID");
                Column languageIdColumn = new Column("baseQuery", "BODownloadStatus.LANGUAGEID", "BODownloadStatus.LANGUAGEID");
                Column languageColumn = new Column("OSLanguage", "I18N", "i18n");
                Column languageid = new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID");
                Column descriptionCol = new Column("PatchDetails", "DESCRIPTION");
                descriptionCol.setColumnAlias("description");  
                Column downloadTimeColumn = new Column("baseQuery", "DOWNLOAD_TIME", "DOWNLOAD_TIME");
                Column sizeColumn = new Column("baseQuery", "patch_size", "patch_size");
                Column remarks = new Column("baseQuery", "BODownloadStatus.REMARKS", "BODownloadStatus.REMARKS");
                Column remarksARGS = new Column("baseQuery", "BODownloadStatus.REMARKS_ARGS", "BODownloadStatus.REMARKS_ARGS");              
                Column kbUrl = new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL");
                Column statusId = new Column("baseQuery", "BODownloadStatus.STATUS_ID", "BODownloadStatus.STATUS_ID");
                Column severityi18n = new Column("PMSeverity", "I18N", "PMSeverity.I18N");
                // Unlike its neighbours, this column takes the table name from baseQueryDtab; both
                // forms point at the same table only because getSelectQuery names the derived
                // table "baseQuery". The derivedTable.* aliases from the base query come out under
                // UploadedPatchDetails.* names.
                Column uploadPatchStsIdCol =new Column(baseQueryDtab.getTableAlias(), "derivedTable.STATUS_ID", "UploadedPatchDetails.STATUS_ID");
                Column uploadremarks = new Column("baseQuery", "derivedTable.REMARKS", "UploadedPatchDetails.REMARKS");
                Column branchofficeid = new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID");
                // The base query exposes "BranchOfficeDetails.BRANCH_OFFICE_NAME"; the outer query
                // renames it to the shorter BRANCH_OFFICE_NAME.
                Column branchofficename = new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BRANCH_OFFICE_NAME");
                Column noreboot = new Column("Patch", "NOREBOOT", "noreboot");
                Column configlable = new Column("ConfigStatusDefn","LABEL","ConfigStatusDefn.LABEL");
               
                selectQuery.addSelectColumn(patchIdColumn);
                selectQuery.addSelectColumn(bulletIdColumn);
                selectQuery.addSelectColumn(languageIdColumn);
                selectQuery.addSelectColumn(languageColumn);
                selectQuery.addSelectColumn(descriptionCol);
                selectQuery.addSelectColumn(downloadTimeColumn);     
                selectQuery.addSelectColumn(sizeColumn);             
                selectQuery.addSelectColumn(remarks);                
                selectQuery.addSelectColumn(remarksARGS);               
                selectQuery.addSelectColumn(statusId); 
                selectQuery.addSelectColumn(kbUrl);
                selectQuery.addSelectColumn(severityIdColumn);
                selectQuery.addSelectColumn(severityi18n);
                selectQuery.addSelectColumn(uploadPatchStsIdCol);
                selectQuery.addSelectColumn(uploadremarks);                
                selectQuery.addSelectColumn(noreboot);
                selectQuery.addSelectColumn(configlable);
                selectQuery.addSelectColumn(languageid);  
                selectQuery.addSelectColumn(branchofficeid);
                selectQuery.addSelectColumn(branchofficename);
                // Generates SQL only for the log. A failure here, or in any step above, lands in
                // the catch below.
                String sqlString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                out.log(Level.INFO, "Query  testing  for method name {0} is {1}", new Object[]{methodName, sqlString});
          }
          catch (Exception e)
          {
                out.log(Level.WARNING, "Exception Occured while setting criteria in meta query for testGroupDSDownloadPendingPatchesView ", e);
          }
          return selectQuery;
   }
    
    /**
     * Returns null. getSelectQuery calls the ViewContext overload below instead.
     */
    protected SelectQuery getReferenceQuery() {
        return null;
    }
    
    /**
     * Returns null when collId is missing, non-numeric or zero or less, because query is only
     * assigned after those checks and the exception is caught and logged here. A later failure
     * returns the query as built so far. Each call runs two persistence reads, whose results are
     * fixed into the query's criteria.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx)
    {
          SelectQuery query = null;
          out.log(Level.INFO, "Entered Method name basequery for the view :", viewCtx.getUniqueId());
          try
          {
                String viewName = viewCtx.getUniqueId();
                // Long.valueOf on a missing parameter throws NumberFormatException; the catch
                // below swallows it and null is returned.
                Long collectionID = Long.valueOf(viewCtx.getRequest().getParameter("collId"));
                if ( collectionID != null && collectionID <= 0)
                {
                    out.log(Level.INFO, "The collection id for the view {0} is {1}",new Object[]{viewName, collectionID});
                    // Thrown inside the try, so it is only logged; the caller gets null, not an
                    // exception.
                    throw new Exception("Collection id is less than or equal to 0 for View: "+ viewName);
                }
                
                List branchIDList = new ArrayList();
                // D_PATCHID holds the patch listed in the collection, and PATCHID holds the patch
                // to download, which is either that same patch or one of its dependencies.
                String PatchIDColumnAlias = "D_PATCHID";
                String patchAndDependencyIdColumnAlias = "PATCHID";
                String unionTable = "p";
                int supercededCriteria[] = PatchUtil.getInstance().SupportedPatchTypes();
                
                // First half of the union: one row per dependency, with PATCHID set to the
                // dependency and D_PATCHID set to the patch that needs it.
                SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("PatchDependencies"));
                subquery1.addSelectColumn(new Column("PatchDependencies","DEPENDENCYPATCHID",patchAndDependencyIdColumnAlias));
                subquery1.addSelectColumn(new Column("PatchDependencies","PATCHID",PatchIDColumnAlias));             
         
                // Second half maps each collection patch to itself, so the patch itself also shows
                // up. For example, if collection patch 10 depends on patch 7, p holds (PATCHID 7,
                // D_PATCHID 10) and (PATCHID 10, D_PATCHID 10).
                SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",PatchIDColumnAlias));
                subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",patchAndDependencyIdColumnAlias));         
          
                UnionQuery unionQuery = new UnionQueryImpl(subquery1, subQuery2 , false);      
                DerivedTable dt = new DerivedTable(unionTable,unionQuery);
                
                query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                // Matching CollectionToPatch.PATCHID to p.D_PATCHID keeps only pairs whose
                // dependent patch appears in CollectionToPatch. The COLLECTION_ID criterion added
                // later narrows this to the requested collection.
                query.addJoin(new Join(Table.getTable("CollectionToPatch"),dt,new String[]{"PATCHID"},new String[]{"D_PATCHID"},Join.INNER_JOIN));       
                
                // Side query that walks collection, then its resources, then branch membership,
                // then office, to find the branch offices that hold the collection's resources. It
                // runs at once, and the ids it finds become an IN list on the main query.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                sq.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel",
                           new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
                           new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                  
                sq.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
                sq.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME"));
                Criteria crit = new Criteria(Column.getColumn("CollectionToPatch","COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
                sq.setCriteria(crit);
                DataObject dobj =  SyMUtil.getPersistence().get(sq);
                if(!dobj.isEmpty()){
                    // Adds one id for each BranchOfficeDetails row the read returned; when the
                    // read is empty, the list stays empty.
                    Iterator iterator = dobj.getRows("BranchOfficeDetails");
                    while(iterator.hasNext()){
                        Row row = (Row) iterator.next();
                        branchIDList.add(row.get("BRANCH_OFFICE_ID"));
                    }
                }
                
                // Side query for the OS language ids of the collection's resources; the collection
                // filter sits in the join condition rather than in a WHERE clause.
                SelectQuery squery = new SelectQueryImpl(Table.getTable("CollnToResources"));
                Criteria collCrit = new Criteria(new Column("CollnToResources","COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
                collCrit = collCrit.and(new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchMgmtOSInfo","RESOURCE_ID"), QueryConstants.EQUAL));
                squery.addJoin(new Join("CollnToResources","PatchMgmtOSInfo",collCrit,Join.INNER_JOIN));
                squery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo","RESOURCE_ID"));
                squery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo","LANGUAGEID"));
                DataObject dataObject =  SyMUtil.getPersistence().get(squery);
                List branchLanguageList = new ArrayList();
                // The language list is seeded with 0 before any lookup, so it is never empty and
                // status rows with language id 0 always pass the language filter.
                branchLanguageList.add(new Integer(0));
                if(!dobj.isEmpty()){
                    branchLanguageList.addAll(EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "PatchMgmtOSInfo","LANGUAGEID"));               
                } 
                
                // Patch is matched on p.PATCHID, so ISSUPERCEDED and NOREBOOT are those of the
                // patch to download.
                query.addJoin(new Join(dt, Table.getTable("Patch"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));  
                Criteria statuscrit = new Criteria(new Column(dt.getTableAlias(),"PATCHID"),new Column("BODownloadStatus","PATCHID"),QueryConstants.EQUAL);
                // Only status rows with one of these four STATUS_ID values join. Because the join
                // is inner, a patch with no such row for any branch drops out entirely.
                statuscrit =statuscrit.and(new Criteria(new Column("BODownloadStatus","STATUS_ID"),new Integer[] {223,220,246,224},QueryConstants.IN));
                query.addJoin(new Join(dt.getTableAlias(),"BODownloadStatus", statuscrit, Join.INNER_JOIN));
                // Provides HAS_MASTERAGENT for the filter below and the office name for display.
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), Table.getTable("BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), Table.getTable("PMPatchType"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));             
                
                // PMPatchLocation must match both patch and language, so a status row needs a
                // location entry for its exact language; TYPE = 0 is required further down.
                Criteria languageCriteria =  new Criteria(new Column("BODownloadStatus", "PATCHID"),new Column("PMPatchLocation","PATCHID"),QueryConstants.EQUAL);
                languageCriteria = languageCriteria.and(new Criteria(new Column("BODownloadStatus", "LANGUAGEID"),new Column("PMPatchLocation","LANGUAGEID"), QueryConstants.EQUAL));               
                query.addJoin(new Join("BODownloadStatus", "PMPatchLocation", languageCriteria, Join.INNER_JOIN));
                
                // Pairs every BODownloadStatus row with its UploadedPatchDetails row for the same
                // patch and language, or with nulls if there is none. It has no collection or
                // branch filter, so one patch and language pair repeats once per status row.
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("BODownloadStatus"));
                Criteria uploadJoinCriteria = new Criteria(new Column("BODownloadStatus", "PATCHID"),new Column("UploadedPatchDetails","PATCH_ID"),QueryConstants.EQUAL);
                uploadJoinCriteria = uploadJoinCriteria.and(new Criteria(new Column("BODownloadStatus", "LANGUAGEID"),new Column("UploadedPatchDetails","LANGUAGEID"), QueryConstants.EQUAL));
                subquery.addJoin(new Join("BODownloadStatus","UploadedPatchDetails", uploadJoinCriteria, Join.LEFT_JOIN));
                subquery.addSelectColumn(new Column("BODownloadStatus", "PATCHID"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails", "PATCH_ID"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails","STATUS_ID","STATUS_ID"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails","REMARKS","REMARKS"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails","LANGUAGEID","LANGUAGEID"));
                DerivedTable derivedTable = new DerivedTable("derivedTable",subquery);
                // This is a left join on patch and language, so a status row without a matching
                // row in derivedTable still stays in the result.
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), derivedTable,new String[] {"PATCHID","LANGUAGEID"},new String[] {"PATCH_ID","LANGUAGEID"},Join.LEFT_JOIN ));
                               
               
                // The remaining filters all work on joined tables: the location type must be 0,
                // the branch must have a master agent, the patch must not be superseded, its type
                // status must be one of PatchUtil's supported types, and the collection must be
                // the requested one.
                Criteria condition = new Criteria(new Column("PMPatchLocation","TYPE"),0,QueryConstants.EQUAL);
                 condition = condition.and(new Criteria(new Column("BranchOfficeDetails","HAS_MASTERAGENT"),true,QueryConstants.EQUAL))
                                      .and(new Criteria(new Column("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL))
                                      .and(new Criteria(new Column("PMPatchType","STATUS"),supercededCriteria,QueryConstants.IN))
                                      .and(new Criteria(new Column("CollectionToPatch","COLLECTION_ID"),collectionID,QueryConstants.EQUAL));
                
                
                Criteria remoteOfficeCrit = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), branchIDList.toArray(), QueryConstants.IN);
                Criteria languageCrit =  new Criteria(Column.getColumn("BODownloadStatus","LANGUAGEID"),branchLanguageList.toArray(),QueryConstants.IN);
                // The branch and language IN lists go first and everything is joined by AND, so a
                // row must pass every condition.
                condition = remoteOfficeCrit.and(languageCrit).and(condition);
                query.setCriteria(condition);
                // DISTINCT removes repeats caused by the derived table. For example, if two
                // branches each have a status row for patch 7 in language 1, derivedTable holds
                // two identical (7, 1) rows. Each outer row then matches both and appears twice,
                // and DISTINCT keeps one.
                query.setDistinct(true);
                
                // The aliases set below are the names getMetaQuery and setCriteria read from the
                // "baseQuery" table. Renaming one here without changing those readers breaks their
                // column references.
                Column sizeCol = new Column("PMPatchLocation", "SIZE");
                sizeCol.setColumnAlias("patch_size");
                Column remarkscol = new Column("BODownloadStatus", "REMARKS");
                remarkscol.setColumnAlias("BODownloadStatus.REMARKS");
                Column downloadtimeCol = new Column("BODownloadStatus", "DOWNLOAD_TIME");
                downloadtimeCol.setColumnAlias("DOWNLOAD_TIME");
                Column uploadPatchStsId = new Column(derivedTable.getTableAlias(),"STATUS_ID");
                uploadPatchStsId.setColumnAlias("derivedTable.STATUS_ID");
                Column uploadpatchremarks = new Column(derivedTable.getTableAlias(),"REMARKS");
                uploadpatchremarks.setColumnAlias("derivedTable.REMARKS");
                Column storeRemarks = new Column("BODownloadStatus","REMARKS_ARGS");
                storeRemarks.setColumnAlias("BODownloadStatus.REMARKS_ARGS");
                Column storeStatus = new Column("BODownloadStatus", "STATUS_ID");
                storeStatus.setColumnAlias("BODownloadStatus.STATUS_ID");
                Column storeLanguageid = new Column("BODownloadStatus", "LANGUAGEID", "BODownloadStatus.LANGUAGEID"); 
                Column branchofficeid = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID");
                Column branchofficename = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME");
                // p.PATCHID is the patch to download and p.D_PATCHID is the collection patch it
                // serves.
                Column deppatchid = new Column(dt.getTableAlias(),patchAndDependencyIdColumnAlias,"p.PATCHID");
                Column patchid = new Column(dt.getTableAlias(), PatchIDColumnAlias, "p.D_PATCHID");
                Column patchstorepatchid = new Column("BODownloadStatus", "PATCHID", "BODownloadStatus.PATCHID"); 
                // Kept so that setCriteria can compare it with p.PATCHID to tell dependency rows
                // apart from collection patches.
                Column collToPatch = Column.getColumn("CollectionToPatch", "PATCHID", "CollectionToPatch.PATCHID");
                Column errCode = new Column("BODownloadStatus","ERROR_CODE","BODownloadStatus.ERROR_CODE");
                Column rebootCol = new Column("Patch", "NOREBOOT");
                rebootCol.setColumnAlias("noreboot");
                
                query.addSelectColumn(storeRemarks);
                query.addSelectColumn(patchid);
                query.addSelectColumn(deppatchid);
                query.addSelectColumn(patchstorepatchid);
                query.addSelectColumn(sizeCol);
                query.addSelectColumn(remarkscol);
                query.addSelectColumn(errCode);
                query.addSelectColumn(downloadtimeCol);
                query.addSelectColumn(storeLanguageid);
                query.addSelectColumn(storeStatus);
                query.addSelectColumn(uploadPatchStsId);
                query.addSelectColumn(uploadpatchremarks);
                query.addSelectColumn(collToPatch);
                query.addSelectColumn(branchofficeid);
                query.addSelectColumn(branchofficename);
                query.addSelectColumn(rebootCol);
                // SQL text is generated only for logging; any failure falls into the catch below.
                String sqlString = RelationalAPI.getInstance().getSelectSQL(query);
                out.log(Level.INFO,"Query  testing  for"+viewName+" ----- "+sqlString);
                
          }
          catch (Exception e)
          {
                // The query returned is whatever was built before the failure, or null if the
                // failure came before the query was created.
                out.log(Level.WARNING, "Exception Occured while setting criteria ", e);
          }
          return query;
    }
    
    
     /**
      * Uses the same union, side reads and WHERE conditions as getBaseQuery, but joins the display
      * tables (Patch, PMSeverity, PatchDetails, ConfigStatusDefn, OSLanguage, ErrorCodeToKBUrl)
      * straight into one flat query instead of wrapping them in a derived table. It returns null
      * for an invalid collId and the partly built query on later failures.
      */
     protected SelectQuery getReferenceQuery(ViewContext viewCtx)
    {
        SelectQuery query=null;
        String methodName = "getReferenceQuery";
        String viewName = viewCtx.getUniqueId();
        try
        {
                Long collectionID = Long.valueOf(viewCtx.getRequest().getParameter("collId"));
                if ( collectionID != null && collectionID <= 0)
                {
                    out.log(Level.INFO, "The collection id for the view {0} is {1}",new Object[]{viewName, collectionID});
                    // Like getBaseQuery, the exception is caught below and only logged, so the
                    // method returns null.
                    throw new Exception("Collection id is less than or equal to 0 for View: "+viewName);
                }
                
                List branchIDList = new ArrayList();
                String PatchIDColumnAlias ="D_PATCHID";
                String patchAndDependencyIdColumnAlias = "PATCHID";
                String unionTable = "p";
                int supercededCriteria[] = PatchUtil.getInstance().SupportedPatchTypes();
                
                SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("PatchDependencies"));
                subquery1.addSelectColumn(new Column("PatchDependencies","DEPENDENCYPATCHID",patchAndDependencyIdColumnAlias));
                subquery1.addSelectColumn(new Column("PatchDependencies","PATCHID",PatchIDColumnAlias));     
        
                SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",PatchIDColumnAlias));
                subQuery2.addSelectColumn(new Column("CollectionToPatch","PATCHID",patchAndDependencyIdColumnAlias));  
          
                UnionQuery unionQuery = new UnionQueryImpl(subquery1, subQuery2 , false);      
                DerivedTable dt = new DerivedTable(unionTable,unionQuery);
                
                query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                query.addJoin(new Join(Table.getTable("CollectionToPatch"),dt,new String[]{"PATCHID"},new String[]{"D_PATCHID"},Join.INNER_JOIN));       
                
                SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                sq.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel",
                           new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",
                           new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                  
                sq.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
                sq.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_NAME"));
                Criteria crit = new Criteria(Column.getColumn("CollectionToPatch","COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
                sq.setCriteria(crit);
                // The branch office ids read here become the BRANCH_OFFICE_ID IN list further
                // down.
                DataObject dobj =  SyMUtil.getPersistence().get(sq);
                if(!dobj.isEmpty()){
                    Iterator iterator = dobj.getRows("BranchOfficeDetails");
                    while(iterator.hasNext()){
                        Row row = (Row) iterator.next();
                        branchIDList.add(row.get("BRANCH_OFFICE_ID"));
                    }
                }
                    
                SelectQuery squery = new SelectQueryImpl(Table.getTable("CollnToResources"));
                Criteria collCrit = new Criteria(new Column("CollnToResources","COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
                collCrit = collCrit.and(new Criteria(new Column("CollnToResources","RESOURCE_ID"), new Column("PatchMgmtOSInfo","RESOURCE_ID"), QueryConstants.EQUAL));
                squery.addJoin(new Join("CollnToResources","PatchMgmtOSInfo",collCrit,Join.INNER_JOIN));
                squery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo","RESOURCE_ID"));
                squery.addSelectColumn(Column.getColumn("PatchMgmtOSInfo","LANGUAGEID"));
                DataObject dataObject =  SyMUtil.getPersistence().get(squery);
                List branchLanguageList = new ArrayList();
                branchLanguageList.add(new Integer(0));
                // Language ids are added only when the language lookup itself returned rows; the 0
                // seeded above stays in every case.
                if(!dataObject.isEmpty()){
                    branchLanguageList.addAll(EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "PatchMgmtOSInfo","LANGUAGEID"));               
                }
    
                query.addJoin(new Join(dt, Table.getTable("Patch"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                // PMSeverity joins inside this query, whereas the meta path adds it in the outer
                // query.
                query.addJoin(new Join(Table.getTable("Patch"),Table.getTable("PMSeverity"),new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"},Join.INNER_JOIN));
            
                Criteria statuscrit  = new Criteria(new Column(dt.getTableAlias(),"PATCHID"),new Column("BODownloadStatus","PATCHID"),QueryConstants.EQUAL);
                statuscrit =statuscrit.and(new Criteria(new Column("BODownloadStatus","STATUS_ID"),new Integer[] {223,220,246,224},QueryConstants.IN));             
                query.addJoin(new Join(dt.getTableAlias(),"BODownloadStatus",statuscrit, Join.INNER_JOIN));
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), Table.getTable("BranchOfficeDetails"), new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                // PatchDetails is matched on p.PATCHID, so the description is that of the patch to
                // download.
                query.addJoin(new Join(dt, Table.getTable("PatchDetails"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), Table.getTable("ConfigStatusDefn"), new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN));               
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), Table.getTable("PMPatchType"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));      
                               
                Criteria languageJoinCriteria =  new Criteria(new Column("BODownloadStatus", "PATCHID"),new Column("PMPatchLocation","PATCHID"),QueryConstants.EQUAL);
                languageJoinCriteria = languageJoinCriteria.and(new Criteria(new Column("BODownloadStatus", "LANGUAGEID"),new Column("PMPatchLocation","LANGUAGEID"), QueryConstants.EQUAL));
                query.addJoin(new Join("BODownloadStatus", "PMPatchLocation", languageJoinCriteria, Join.INNER_JOIN));
         
                // OSLanguage is left-joined from PMPatchLocation here, so a language with no
                // OSLanguage row keeps its row with a null I18N. The meta query instead
                // inner-joins OSLanguage on BODownloadStatus.LANGUAGEID.
                query.addJoin(new Join(Table.getTable("PMPatchLocation"), Table.getTable("OSLanguage"), new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN));
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), Table.getTable("ErrorCodeToKBUrl"), new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));
                query.addJoin(new Join(Table.getTable("PMPatchLocation"), Table.getTable("UploadPatchList"), new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN));
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("BODownloadStatus"));
                Criteria uploadJoinCriteria = new Criteria(new Column("BODownloadStatus", "PATCHID"),new Column("UploadedPatchDetails","PATCH_ID"),QueryConstants.EQUAL);
                uploadJoinCriteria = uploadJoinCriteria.and(new Criteria(new Column("BODownloadStatus", "LANGUAGEID"),new Column("UploadedPatchDetails","LANGUAGEID"), QueryConstants.EQUAL));
                subquery.addJoin(new Join("BODownloadStatus","UploadedPatchDetails", uploadJoinCriteria, Join.LEFT_JOIN));
                subquery.addSelectColumn(new Column("BODownloadStatus", "PATCHID"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails", "PATCH_ID"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails","STATUS_ID","STATUS_ID"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails","REMARKS","REMARKS"));
                subquery.addSelectColumn(new Column("UploadedPatchDetails","LANGUAGEID","LANGUAGEID"));
                DerivedTable derivedTable = new DerivedTable("derivedTable",subquery);
                // Same patch and language left join as in getBaseQuery, so a status row with no
                // upload details stays in the result.
                query.addJoin(new Join(Table.getTable("BODownloadStatus"), derivedTable,new String[] {"PATCHID","LANGUAGEID"},new String[] {"PATCH_ID","LANGUAGEID"},Join.LEFT_JOIN ));
                 
                Criteria condition = new Criteria(new Column("PMPatchLocation","TYPE"),0,QueryConstants.EQUAL);
                 condition=condition.and(new Criteria(new Column("BranchOfficeDetails","HAS_MASTERAGENT"), true,QueryConstants.EQUAL))
                                    .and(new Criteria(new Column("Patch","ISSUPERCEDED"), 0,QueryConstants.EQUAL))
                                    .and(new Criteria(new Column("PMPatchType","STATUS"), supercededCriteria,QueryConstants.IN))
                                    .and(new Criteria(new Column("CollectionToPatch","COLLECTION_ID"),collectionID, QueryConstants.EQUAL));
                
                               
                Criteria remoteOfficeCrit = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), branchIDList.toArray(), QueryConstants.IN);
                Criteria languageCrit =  new Criteria(Column.getColumn("BODownloadStatus","LANGUAGEID"),branchLanguageList.toArray(),QueryConstants.IN);
                condition = remoteOfficeCrit.and(languageCrit).and(condition);
                query.setCriteria(condition);
                // DISTINCT plays the same role as in getBaseQuery and removes repeats from the
                // patch and language join to derivedTable.
                query.setDistinct(true);
                
                // Size comes from BODownloadStatus.PATCH_SIZE here, whereas getBaseQuery reads
                // PMPatchLocation.SIZE; both use the alias patch_size.
                Column sizeCol = new Column("BODownloadStatus", "PATCH_SIZE");
                sizeCol.setColumnAlias("patch_size");
                Column descriptionCol = new Column("PatchDetails", "DESCRIPTION");
                descriptionCol.setColumnAlias("description");
                Column rebootCol = new Column("Patch", "NOREBOOT");
                rebootCol.setColumnAlias("noreboot");
                Column langCol = new Column("OSLanguage", "I18N");
                langCol.setColumnAlias("i18N");
                Column remarkscol = new Column("BODownloadStatus", "REMARKS");
                remarkscol.setColumnAlias("BODownloadStatus.REMARKS");
                Column downloadtimeCol =new Column("BODownloadStatus", "DOWNLOAD_TIME");
                downloadtimeCol.setColumnAlias("DOWNLOAD_TIME");
                Column downloadStatusCol =new Column("ConfigStatusDefn","LABEL");
                downloadStatusCol.setColumnAlias("ConfigStatusDefn.LABEL");
                Column uploadPatchStsId =new Column(derivedTable.getTableAlias(),"STATUS_ID");
                uploadPatchStsId.setColumnAlias("UploadedPatchDetails.STATUS_ID");
                Column uploadpatchremarks =new Column(derivedTable.getTableAlias(),"REMARKS");
                uploadpatchremarks.setColumnAlias("UploadedPatchDetails.REMARKS");
                Column storeremarksArgs =new Column("BODownloadStatus","REMARKS_ARGS");
                storeremarksArgs.setColumnAlias("BODownloadStatus.REMARKS_ARGS");
                Column storeStatusid = new Column("BODownloadStatus", "STATUS_ID");
                storeStatusid.setColumnAlias("BODownloadStatus.STATUS_ID");
                Column errcode = new Column("ErrorCodeToKBUrl","ERROR_CODE");
                errcode.setColumnAlias("ErrorCodeToKBUrl.ERROR_CODE");
                Column bulletin =Column.getColumn("Patch","BULLETINID","Patch.BULLETINID");
                Column pmSeverity =Column.getColumn("PMSeverity","SEVERITYID","PMSeverity.SEVERITYID");
                Column pmsevI18N =Column.getColumn("PMSeverity","I18N","PMSeverity.I18N");
                Column langid =Column.getColumn("OSLanguage","LANGUAGEID","OSLanguage.LANGUAGEID");
                // Only p.PATCHID, the patch to download, is selected here; p.D_PATCHID is not.
                Column patchid =Column.getColumn(dt.getTableAlias(),patchAndDependencyIdColumnAlias,"p.PATCHID");
                Column collToPatch = Column.getColumn("CollectionToPatch", "PATCHID", "CollectionToPatch.PATCHID");
                Column branchofficeid = new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BranchOfficeDetails.BRANCH_OFFICE_ID");
                Column branchofficename = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BRANCH_OFFICE_NAME");
        
                query.addSelectColumn(patchid);
                query.addSelectColumn(descriptionCol);
                query.addSelectColumn(downloadStatusCol);
                query.addSelectColumn(sizeCol);
                query.addSelectColumn(remarkscol);
                query.addSelectColumn(rebootCol);
                query.addSelectColumn(downloadtimeCol);
                query.addSelectColumn(langCol);
                query.addSelectColumn(errcode);
                query.addSelectColumn(storeremarksArgs);
                query.addSelectColumn(storeStatusid);
                query.addSelectColumn(langid); 
                query.addSelectColumn(bulletin);
                query.addSelectColumn(pmSeverity);
                query.addSelectColumn(pmsevI18N);
                query.addSelectColumn(collToPatch);
                query.addSelectColumn(branchofficeid);
                query.addSelectColumn(branchofficename);
                               
                String sqlString = RelationalAPI.getInstance().getSelectSQL(query);
                out.log(Level.INFO,"Query  testing  for"+viewName+" ----- "+sqlString);   
        }
        catch (Exception e)
        {
             out.log(Level.WARNING, "Exception Occured while setting criteria ", e);
        }
        out.log(Level.INFO, "Completed successfully the TestGroupPendingViewController");
        // Null when collId was invalid; otherwise the query as built, even if a later step failed.
        return query;
    }
    
    /**
     * Runs on each request against the query built above. A getCount transient value of "true", in
     * any case, skips the extra Dependended_For column, so count queries carry only the search and
     * sort changes. Any exception is logged and the query keeps whatever changes were already
     * made.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
     {
          final String methodName = "setCriteria";
          HttpServletRequest request = viewCtx.getRequest();
          try
          {
                Object getCountViewCtxValue = viewCtx.getTransientState("getCount");
                // A null transient value becomes "", which is not "true", so the CASE column is
                // added.
                String getCount = getCountViewCtxValue == null ? "" : getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
                // The base query is pulled out of the meta query and passed through the RBCA and
                // DMViewRetriver criteria. Each step's return value replaces baseQuery.
                SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
                baseQuery = getRBCAQuery(baseQuery, viewCtx);
                baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
                
                // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are present and
                // non-empty; for example, a column with an empty value adds no search.
                if (request.getParameter("SEARCH_COLUMN") != null
                        && request.getParameter("SEARCH_COLUMN").length() > 0
                        && request.getParameter("SEARCH_VALUE") != null
                        && request.getParameter("SEARCH_VALUE").length() > 0) {
                    setSearchCriteria(selectQuery, viewCtx);
                }
                // Sorting is set on every request, including count requests.
                setColumnSort(selectQuery, viewCtx);
                if (!getCount.equalsIgnoreCase("true")) {
                 // This derived table is never added to selectQuery. It is built only for its
                 // alias "baseQuery", which matches the FROM table getSelectQuery gave the meta
                 // query, so the CASE columns below point at that existing table.
                 DerivedTable subQueryTable = new DerivedTable("baseQuery", baseQuery);

                 CaseExpression dependent_for = new CaseExpression("Dependended_For");
                 dependent_for.setDataType("INTEGER");
                 // Compares the patch to download with the collection patch in the same base row.
                 // For the row of collection patch 10 itself, both are 10, so the result is null;
                 // for its dependency 7, p.PATCHID is 7 and CollectionToPatch.PATCHID is 10, so
                 // the result is 10.
                 Criteria depcondition =  new Criteria(new Column(subQueryTable.getTableAlias(),"p.PATCHID"),new Column(subQueryTable.getTableAlias(),"CollectionToPatch.PATCHID"),QueryConstants.EQUAL);
                 Column val=new Column(subQueryTable.getTableAlias(), "CollectionToPatch.PATCHID", "CollectionToPatch.PATCHID");
                 dependent_for.addWhen(depcondition,null);
                 dependent_for.elseVal(val);
                 dependent_for.setColumnAlias("Dependended_For");
                 // Added after the search and sort steps, and only for non-count requests.
                 selectQuery.addSelectColumn(dependent_for);               
                 String query = RelationalAPI.getInstance().getSelectSQL(selectQuery); 
                 out.info(" Select Query For : "+ viewCtx.getUniqueId() + " " +query);
             }      
          }
          catch (Exception e)
          {
                 // The message is built through a supplier, only when SEVERE logging is enabled.
                 // selectQuery keeps any search or sort changes made before the failure.
                 out.log(Level.SEVERE, e, ()->"Exeception Occured in" +methodName );
          }
     }
    
}
