package com.brinorix.mi.content.model;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the folder tree, built from the ContentManagement rows of the report categories: a
 * category is the row whose content code is INDEX, and its subcategories are the other rows of
 * the same content type (category) code.
 */
public class FolderDisplayModelImpl
		implements FolderDisplayModel
{
	private String name = null;
	private String categoryCode = null;
	private String subCategoryCode = null;
	private Integer ipOrg = null;
	private List<FolderDisplayModel> children = new ArrayList<FolderDisplayModel>();

	/**
	 * @param dba Database connection.
	 * @param folder The folder's row: the root (content code ALL), a category (INDEX) or a
	 *        subcategory.
	 * @param childFolders The rows of the folders under it; for a category null, in which case its
	 *        subcategories are loaded.
	 * @param sessionBean Current user data.
	 * @param parent The folder above, or null for the root.
	 */
	public FolderDisplayModelImpl( DBAction dba, ContentManagementBean folder, List<ContentManagementBean> childFolders,
			SessionBean sessionBean, FolderDisplayModel parent ) throws Exception
	{
		OrgCache orgCache = OrgCache.getInstance();
		TranslationCache tc = TranslationCache.getInstance( sessionBean );

		if ( "ALL".equals( folder.getContentCode() ))
		{
			// the root
			this.categoryCode = "ALL";
			this.name = UtilString.getResourceString( "mi.text.all" );
		}
		else if ( "INDEX".equals( folder.getContentCode() ))
		{
			this.categoryCode = folder.getContentTypeCode();
			this.ipOrg = folder.getIpOrg();
			RefCodeUtilBean refCode = orgCache.getOrgRefCode( ipOrg, "RPTCATEGORY", categoryCode );
			this.name = tc.getReportCategoryCode( categoryCode, ipOrg, refCode == null ? categoryCode : refCode.getValue3() );
			if ( childFolders == null )
			{
				childFolders = loadSubCategories( dba, folder );
			}
		}
		else
		{
			this.categoryCode = folder.getContentTypeCode();
			this.subCategoryCode = folder.getContentCode();
			this.ipOrg = folder.getIpOrg();
			RefCodeUtilBean refCode = orgCache.getOrgRefCode( ipOrg, "RPTSUBCATEGORY", subCategoryCode );
			this.name = tc.getReportSubCategoryCode( subCategoryCode, ipOrg, refCode == null ? subCategoryCode : refCode.getValue3() );
		}

		if ( childFolders != null )
		{
			for ( ContentManagementBean child : childFolders )
			{
				// a category's folders load their own subcategories
				children.add( new FolderDisplayModelImpl( dba, child, null, sessionBean, this ));
			}
		}
	}

	// The subcategory rows of a category.
	private static List<ContentManagementBean> loadSubCategories( DBAction dba, ContentManagementBean category ) throws ActionErrorsException
	{
		List<ContentManagementBean> subCategories = new ArrayList<ContentManagementBean>();
		for ( ContentManagementBean cmb : MIAdminProcess.loadCategories( dba, category.getIpOrg(), category.getContentTypeCode(), null ))
		{
			if ( !"INDEX".equals( cmb.getContentCode() ))
			{
				subCategories.add( cmb );
			}
		}
		return subCategories;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getCategoryCode()
	{
		return categoryCode;
	}

	@Override
	public String getSubCategoryCode()
	{
		return subCategoryCode;
	}

	@Override
	public Integer getIpOrg()
	{
		return ipOrg;
	}

	@Override
	public List<FolderDisplayModel> getChildren()
	{
		return children;
	}
}
