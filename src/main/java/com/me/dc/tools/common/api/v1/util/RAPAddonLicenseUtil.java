/*
 * Keeps the RAP add-on state, held as server parameters read and written through SyMUtil, in step
 * with the product license. productMigrationHandling sets RAP_ADD_ON_HANDLED from the new
 * license's type, the stored isRAPComplimentProvided flag and two expiry windows.
 * licenseChangeHandling expires the add-on when the current license is free and downgrades an AMS
 * license that has no purchased add-on. For a new registered license it dispatches on the old
 * license type to the first-time, registered-to-registered or free-to-registered handler, and two
 * of those can fall through to addonNextApplicableHandling. Every path reads and writes add-on
 * state through the one RAPAddonUtil field, whose applicable status and add-on license decide the
 * branches.
 */
package com.me.dc.tools.common.api.v1.util;

import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPAddonLicenseUtil
{
    /**
     * Fills the {0} slot of every log message in this class.
     */
    private static String						  sourceClass	= RAPAddonLicenseUtil.class.getSimpleName();
    private static Logger						  logger		= Logger.getLogger ( "RAPAddonLogger" );

    
    /**
     * Holder idiom: the JVM initialises this nested class, and so builds the instance, only on the
     * first getInstance call, and does so exactly once.
     */
    private  static class _Singeleton
    {
        static RAPAddonLicenseUtil instance = new RAPAddonLicenseUtil();
    }
    public static RAPAddonLicenseUtil getInstance()
    {
        return _Singeleton.instance;
    }

    /**
     * Instance field, so every call made through the singleton shares this one helper.
     */
    RAPAddonUtil rapAddonUtil = new RAPAddonUtil();
    public void productMigrationHandling( License newLicenseObject )
	{
		logger.log( Level.INFO, "{0}: -> Inside RAP ADDON Product Migration Handling", sourceClass );
		// True when the current product expiry, parsed as "yyyy MM dd", is at most 180 days away
		// (15,552,000,000 ms), and also when it has already passed. This reads the provider's
		// current license, not newLicenseObject.
		boolean isTrialExtension = DateTimeUtil.dateInLong( LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd" ) - System.currentTimeMillis() <= ( 180 * 24 * 60 * 60 * 1000L ); // No I18N
		// Window of 366 days (31,622,400,000 ms), measured on the incoming license's expiry rather
		// than the current one.
		boolean isProductExpiryNotMoreAnYear = DateTimeUtil.dateInLong( newLicenseObject.getProductExpiryDate(), "yyyy MM dd" ) - System.currentTimeMillis() <= ( 366 * 24 * 60 * 60 * 1000L );

		rapAddonUtil.isRAPAddonEnabledLicense( newLicenseObject );
		// Trial ("T") or free ("F") licenses mark the add-on not applicable. Any other type starts
		// at NEXT_APPLICABLE, and the checks below may raise it to APPLICABLE.
		if( newLicenseObject.getLicenseType().equalsIgnoreCase( "T" ) || newLicenseObject.getLicenseType().equalsIgnoreCase( "F" ) )
		{
			SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NOT_APPLICABLE" );
		}
		else
		{
			SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE" );
			String isRAPComplimentProvided = SyMUtil.getSyMParameterFromDB( "isRAPComplimentProvided" );
			// A compliment that was already given makes the add-on applicable at once and records
			// its type as Licensed.
			if( isRAPComplimentProvided != null && Boolean.parseBoolean( isRAPComplimentProvided ) )
			{
				SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "APPLICABLE" );
				SyMUtil.updateSyMParameter( "RAPAddonLicenseType", "Licensed" );
			}

			// A missing flag counts as "false", so the next check treats it as no compliment
			// given.
			isRAPComplimentProvided = isRAPComplimentProvided == null ? "false" : isRAPComplimentProvided;
			// Example: current expiry 300 days away and new expiry 300 days away, with no
			// compliment, give 300 > 180 (not a trial extension) and 300 ≤ 366, so the result is
			// APPLICABLE. With a current expiry 100 days away it stays NEXT_APPLICABLE.
			if( ! Boolean.parseBoolean( isRAPComplimentProvided ) && !isTrialExtension && isProductExpiryNotMoreAnYear )
			{
				SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "APPLICABLE" );
			}
			logger.log( Level.INFO, "{0}: RAP_ADD_ON_HANDLED - {1}, isRAPComplimentProvided - {2}", new Object[] { sourceClass, SyMUtil.getSyMParameterFromDB( "RAP_ADD_ON_HANDLED" ), SyMUtil.getSyMParameterFromDB( "isRAPComplimentProvided" ) } );
			logger.log( Level.INFO, "{0}: -> Ended RAP ADDON Product Migration Handling", sourceClass );
		}
	}

	/**
	 * Any exception is logged at INFO and swallowed, so parameters written before the failure stay
	 * as written and LICENSE_CHANGE_TIME may not be updated.
	 */
	public void licenseChangeHandling( LicenseEvent licenseEvent )
	{
		try
		{
			String licenseType = LicenseProvider.getInstance().getLicenseType();
			// The type comes from the provider's current license, not from the event. A null type
			// counts as not free.
			boolean isFreeLicense = licenseType != null && licenseType.equalsIgnoreCase( "F" );

			if( !isFreeLicense )
			{
				// With no old license the method returns before LICENSE_CHANGE_TIME is written.
				if( licenseEvent.getOldLicenseObject() == null )
				{
					return;
				}
				logger.log( Level.INFO, "{0}: -> Inside LicenseChange Handling", sourceClass );
				String oldLicenseType = licenseEvent.getOldLicenseObject().getLicenseType();
				String newLicenseType = licenseEvent.getNewLicenseObject().getLicenseType();

				// The license counts as AMS whenever the provider returns any properties for the
				// "AMS" module.
				boolean isNewLicenseAMS = LicenseProvider.getInstance().getModuleProperties( "AMS" ) != null;
				boolean isAddonLicensePurchased = rapAddonUtil.isRAPAddonEnabledLicense( licenseEvent.getNewLicenseObject() );

				// An AMS license without a purchased add-on promotes NOT_APPLICABLE to
				// NEXT_APPLICABLE and expires any existing add-on. It also flags the downgrade
				// notice and rebuilds agent settings for the current customer, then returns after
				// writing its own timestamp.
				if( isNewLicenseAMS && !isAddonLicensePurchased )
				{
					if( rapAddonUtil.getRAPAddonApplicableStatus().equals( "NOT_APPLICABLE" ) )
					{
						SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE" );
					}
					if( rapAddonUtil.getRAPAddonLicense() != null )
					{
						rapAddonUtil.makeRAPAddonExpire();
						SyMUtil.updateSyMParameter( "isRAPAddonDowngradeShown", "true" );
						rapAddonUtil.updateAddonNotRenewedStatus();
						AgentSettingsUtil.generateAgentSettingsXMLs( CustomerInfoUtil.getInstance().getCustomerId() );
					}
					SyMUtil.updateSyMParameter( "LICENSE_CHANGE_TIME", "" + System.currentTimeMillis() );

					logger.log( Level.INFO, "{0}: RAP_ADD_ON_HANDLED - {1}, isRAPComplimentProvided - {2}", new Object[] { sourceClass, SyMUtil.getSyMParameterFromDB( "RAP_ADD_ON_HANDLED" ), SyMUtil.getSyMParameterFromDB( "isRAPComplimentProvided" ) } );
					return;
				}

				// Trial to Registered, Registered to Registered or Free to Registered
				if( newLicenseType.equalsIgnoreCase( "R" ) )
				{
					// Unlike productMigrationHandling, both windows here measure the provider's
					// current expiry date.
					boolean isTrialExtension = DateTimeUtil.dateInLong( LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd" ) - System.currentTimeMillis() <= ( 180 * 24 * 60 * 60 * 1000L ); // No I18N
					// Passed on unparsed, because addonNextApplicableHandling treats null (never
					// stored) differently from "false".
					String parameterValue = SyMUtil.getSyMParameterFromDB( "isRAPComplimentProvided" );
					boolean isProductExpiryNotMoreAnYear = DateTimeUtil.dateInLong( LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd" ) - System.currentTimeMillis() <= ( 366 * 24 * 60 * 60 * 1000L );

					// Any other old type, or any new type besides "R", does nothing beyond the
					// timestamp and log below.
					if( oldLicenseType.equalsIgnoreCase( "T" ) )
					{
						firstTimeLicensingHandling( isTrialExtension, isProductExpiryNotMoreAnYear, isAddonLicensePurchased );
					}
					else if( oldLicenseType.equalsIgnoreCase( "R" ) )
					{
						registeredToRegisteredHandling( isTrialExtension, isProductExpiryNotMoreAnYear, parameterValue, isAddonLicensePurchased );
					}
					else if( oldLicenseType.equalsIgnoreCase( "F" ) )
					{
						freeToRegisteredHandling( isTrialExtension, isProductExpiryNotMoreAnYear, parameterValue, isAddonLicensePurchased );
					}
				}
			}
			else
			{
				logger.log( Level.INFO, "{0}: -> Inside LicenseChange Handling", sourceClass );
				// On a free license the add-on is expired without checking whether one exists.
				rapAddonUtil.makeRAPAddonExpire();
			}

			// Stored as a decimal string of epoch milliseconds.
			SyMUtil.updateSyMParameter( "LICENSE_CHANGE_TIME", "" + System.currentTimeMillis() );

			logger.log( Level.INFO, "{0}: RAP_ADD_ON_HANDLED - {1}, isRAPComplimentProvided - {2}", new Object[] { sourceClass, SyMUtil.getSyMParameterFromDB( "RAP_ADD_ON_HANDLED" ), SyMUtil.getSyMParameterFromDB( "isRAPComplimentProvided" ) } );
		}
		catch( Exception e )
		{
			logger.log( Level.INFO, sourceClass + ": -> Exception while handling RAPAddon - ", e );
		}
	}

	/**
	 * A purchased add-on gets Licensed defaults. Otherwise a compliment is given only when expiry
	 * is more than 180 and at most 366 days away; every other case defers with NEXT_APPLICABLE.
	 */
	private void firstTimeLicensingHandling( boolean isTrialExtension, boolean isProductExpiryNotMoreAnYear, boolean isAddonLicensePurchased )
	{
		logger.log( Level.INFO, "{0}: -> Inside first Time Licensing Handling", sourceClass );
		if( isAddonLicensePurchased )
		{
			rapAddonUtil.updateDefaultAddonDetails( "Licensed", "minutes", 3 );
		}
		else if( !isTrialExtension && isProductExpiryNotMoreAnYear )
		{
			rapAddonUtil.updateDefaultAddonDetails( "Compliment", "month", 3 );
		}
		else
		{
			SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE" );
		}
		logger.log( Level.INFO, "{0}: -> End of first Time Licensing Handling", sourceClass );
	}

	private void registeredToRegisteredHandling( boolean isTrialExtension, boolean isProductExpiryNotMoreAnYear, String parameterValue, boolean isAddonLicensePurchased )
	{
		logger.log( Level.INFO, "{0}: -> Inside registered To Registered Handling", sourceClass );
		// A deferred status takes priority over both the purchase check and the downgrade logic.
		if( rapAddonUtil.getRAPAddonApplicableStatus().equals( "NEXT_APPLICABLE" ) )
		{
			addonNextApplicableHandling( isTrialExtension, isProductExpiryNotMoreAnYear, parameterValue, isAddonLicensePurchased );
		}
		else
		{
			if( isAddonLicensePurchased )
			{
				rapAddonUtil.handleAddonByLicense();
			}
			else
			{
				if( rapAddonUtil.getRAPAddonLicense() == null )
				{
					// With no add-on license yet, this is treated as first-time licensing without
					// a purchase.
					firstTimeLicensingHandling( isTrialExtension, isProductExpiryNotMoreAnYear, false );
					return;
				}

				boolean isAddonCompliment = SyMUtil.getSyMParameterFromDB("RAPAddonLicenseType").equals( "Compliment" );
				String upgradeLicenseStr = SyMUtil.getSyMParameterFromDB( "isUpgradeLicense" );
				boolean isUpgradeLicense = upgradeLicenseStr != null && Boolean.parseBoolean( upgradeLicenseStr );
				// A compliment add-on on an upgrade license is left untouched; every other unpaid
				// add-on is expired below.
				if( isAddonCompliment && isUpgradeLicense )
				{
					logger.log( Level.INFO, "{0}: -> No handling due to Upgrade License", sourceClass );
					return;
				}

				logger.log( Level.INFO, "{0}: -> Disabling RAP Addon due to Addon Downgrade confirmed", sourceClass );

				rapAddonUtil.makeRAPAddonExpire();
				// The add-on is expired either way, but the downgrade notice and not-renewed
				// status are set only outside an upgrade license.
				if( !isUpgradeLicense )
				{
					SyMUtil.updateSyMParameter( "isRAPAddonDowngradeShown", "true" );
					rapAddonUtil.updateAddonNotRenewedStatus();
				}
			}
		}
		logger.log( Level.INFO, "{0}: -> End of registered To Registered Handling", sourceClass );
	}

	private void freeToRegisteredHandling( boolean isTrialExtension, boolean isProductExpiryNotMoreAnYear, String parameterValue, boolean isAddonLicensePurchased )
	{
		logger.log( Level.INFO, "{0}: -> Inside free To Registered Handling", sourceClass );
		// The checks run in order: deferred status, then purchase, then applicability, then an
		// existing license.
		if( rapAddonUtil.getRAPAddonApplicableStatus().equals( "NEXT_APPLICABLE" ) )
		{
			addonNextApplicableHandling( isTrialExtension, isProductExpiryNotMoreAnYear, parameterValue, isAddonLicensePurchased );
		}
		else if( isAddonLicensePurchased )
		{
			rapAddonUtil.handleAddonByLicense();
		}
		else if( rapAddonUtil.isRAPAddonApplicable() )
		{
			// Applicable but with no license yet, this is handled as first-time licensing. An
			// existing unpaid add-on is expired and marked not renewed.
			if( rapAddonUtil.getRAPAddonLicense() == null )
			{
				firstTimeLicensingHandling( isTrialExtension, isProductExpiryNotMoreAnYear, false );
				return;
			}
			rapAddonUtil.makeRAPAddonExpire();
			rapAddonUtil.updateAddonNotRenewedStatus();
		}
		else if( rapAddonUtil.getRAPAddonLicense() != null )
		{
			// An add-on exists but is not applicable, so it is only deferred, not expired.
			SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE" );
		}
		logger.log( Level.INFO, "{0}: -> End of free To Registered Handling", sourceClass );
	}

	public void addonNextApplicableHandling( boolean isTrialExtension, boolean isProductExpiryNotMoreAnYear, String parameterValue, boolean isAddonLicensePurchased )
	{
		logger.log( Level.INFO, "{0}: -> Inside addon Next Applicable Handling", sourceClass );
		// A purchase creates Licensed defaults when no add-on license exists and otherwise lets
		// the license drive the add-on.
		if( isAddonLicensePurchased )
		{
			if( rapAddonUtil.getRAPAddonLicense() == null )
			{
				rapAddonUtil.updateDefaultAddonDetails( "Licensed", "minutes", 3 );
			}
			else
			{
				rapAddonUtil.handleAddonByLicense();
			}
		}
		else if( !isTrialExtension && isProductExpiryNotMoreAnYear )
		{
			// Example: expiry 200 days away with the flag never stored gives a "month", 3
			// compliment. A stored "false" with no add-on license gives "minutes", 3. Anything
			// else defers and marks an existing add-on not renewed.
			if( parameterValue == null )
			{
				rapAddonUtil.updateDefaultAddonDetails( "Compliment", "month", 3 );
			}
			else if( !Boolean.parseBoolean( parameterValue ) && rapAddonUtil.getRAPAddonLicense() == null )
			{
				rapAddonUtil.updateDefaultAddonDetails( "Compliment", "minutes", 3 );
			}
			else
			{
				SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE" );
				if( rapAddonUtil.getRAPAddonLicense()!=null )
				{
					rapAddonUtil.updateAddonNotRenewedStatus();
				}
			}
		}
		else
		{
			SyMUtil.updateSyMParameter( "RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE" );
			if( rapAddonUtil.getRAPAddonLicense() != null )
			{
				rapAddonUtil.updateAddonNotRenewedStatus();
			}
		}
		logger.log( Level.INFO, "{0}: -> End of addon Next Applicable Handling", sourceClass );
	}
}
