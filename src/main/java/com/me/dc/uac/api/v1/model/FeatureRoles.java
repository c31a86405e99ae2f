/*
 * Declares the contract for reading feature-restriction details (all features or one feature id),
 * an additional note, whether a feature is restricted for a role type, and which feature ids do
 * not apply.
 */
package com.me.dc.uac.api.v1.model;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.List;
import java.util.Map;

public interface FeatureRoles {

	public Map<String, Object> getFeatureRestrictionDetails() throws DataAccessException;

	public Map<String, Object> getFeatureRestrictionDetails(Long featureId) throws DataAccessException ;

	public String getAdditionalNote();

	public Boolean isFeatureRestrictionEnabled(Long featureId, int roleType) throws DCAPIException;

	public List<Long> getNotApplicableFeatureIds() throws Exception;

}
