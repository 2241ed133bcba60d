package com.brinorix.mi.process;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.util.ActionErrorsException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Datatype;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedSet;

/******************************************************************************
* OLAPProcess reads the structure of the cubes of an OLAP (XMLA) source: its
* dimensions, hierarchies, levels, measures and named sets, as field templates
* of a cube view, and the members of a level.
******************************************************************************/
public class OLAPProcess
{
	private static final Logger log = Logger.getLogger(OLAPProcess.class.getName());

	/**
	 * The field templates of a cube view, read from the cube the view is named after: one list
	 * per hierarchy (its levels, top down, without the All level), one list per named set, and
	 * last one list of all the measures.
	 *
	 * @param action the connection to the cube, or null to open one on the source (or on the
	 *            client organisation's copy of it)
	 * @param rvsb the source of the view
	 * @param rvb the cube view
	 * @param clientId the client organisation whose copy of the source is read, or null
	 * @throws ActionErrorsException when the cube cannot be read
	 */
	public static ArrayList<ArrayList<ReportFieldTemplateBean>> getCubeHierarchies(XMLAAction action, ReportViewSourceBean rvsb,
			ReportViewBean rvb, Integer clientId) throws ActionErrorsException
	{
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				ReportViewSourceBean source = rvsb;
				if (null != clientId)
				{
					ReportViewSourceBean clientSource = MIReportGeneratorProcess.getClientSource(clientId, rvsb.getSourceId(), null);
					if (null != clientSource)
					{
						source = clientSource;
					}
				}
				action = new XMLAAction(null, source.getSourceId(), "Cube structure of view " + rvb.getViewId());
			}

			Cube cube = action.getCube(rvb.getViewName());
			if (null == cube)
			{
				throw new Exception("Cube " + rvb.getViewName() + " not found");
			}

			ArrayList<ArrayList<ReportFieldTemplateBean>> hierarchies = new ArrayList<ArrayList<ReportFieldTemplateBean>>();
			for (Dimension dimension : cube.getDimensions())
			{
				if (Dimension.Type.MEASURE == dimension.getDimensionType())
				{
					continue;
				}
				for (Hierarchy hierarchy : dimension.getHierarchies())
				{
					ArrayList<ReportFieldTemplateBean> levels = new ArrayList<ReportFieldTemplateBean>();
					for (Level level : hierarchy.getLevels())
					{
						if (Level.Type.ALL == level.getLevelType())
						{
							continue;
						}
						ReportFieldTemplateBean rftb = newTemplate(rvb, level.getUniqueName(), level.getCaption(), level.getDescription(),
								Types.VARCHAR);
						rftb.setFieldTypeCode("DIMENSION");
						rftb.setHierarchyLevel(Integer.valueOf(level.getDepth()));
						levels.add(rftb);
					}
					if (!levels.isEmpty())
					{
						hierarchies.add(levels);
					}
				}
			}

			for (NamedSet set : cube.getSets())
			{
				ReportFieldTemplateBean rftb = newTemplate(rvb, set.getUniqueName(), set.getCaption(), set.getDescription(), Types.VARCHAR);
				rftb.setFieldTypeCode("DIMENSION");
				rftb.setRefRltshpTypeCode("NAMEDSET");
				ArrayList<ReportFieldTemplateBean> list = new ArrayList<ReportFieldTemplateBean>();
				list.add(rftb);
				hierarchies.add(list);
			}

			ArrayList<ReportFieldTemplateBean> measures = new ArrayList<ReportFieldTemplateBean>();
			for (Measure measure : cube.getMeasures())
			{
				if (!measure.isVisible())
				{
					continue;
				}
				ReportFieldTemplateBean rftb = newTemplate(rvb, measure.getUniqueName(), measure.getCaption(), measure.getDescription(),
						sqlType(measure.getDatatype()));
				rftb.setFieldTypeCode("MEASURE");
				measures.add(rftb);
			}
			hierarchies.add(measures);

			return hierarchies;
		}
		catch (ActionErrorsException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error("Unable to read cube " + rvb.getViewName() + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.metadata"), e);
		}
		finally
		{
			if (ownAction)
			{
				disconnect(action);
			}
		}
	}

	/**
	 * The members of the level (or hierarchy) a field template of a cube view stands for.
	 *
	 * @param action the connection to the cube, or null to open one on the source
	 * @param maxMembers the most members returned; 0 or less for all
	 * @throws ActionErrorsException when the members cannot be read
	 */
	public static ArrayList<Member> selectDimensionValues(XMLAAction action, Integer sourceId, String cubeName,
			ReportFieldTemplateBean template, int maxMembers) throws ActionErrorsException
	{
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new XMLAAction(null, sourceId, "Members of " + template.getColumnName());
			}
			Cube cube = action.getCube(cubeName);
			if (null == cube)
			{
				throw new Exception("Cube " + cubeName + " not found");
			}

			List<Member> all = null;
			Level level = findLevel(cube, template.getColumnName());
			if (null != level)
			{
				all = level.getMembers();
			}
			else
			{
				Hierarchy hierarchy = findHierarchy(cube, template.getColumnName());
				if (null == hierarchy)
				{
					throw new Exception("Level " + template.getColumnName() + " not found in cube " + cubeName);
				}
				all = new ArrayList<Member>();
				for (Level l : hierarchy.getLevels())
				{
					if (Level.Type.ALL != l.getLevelType())
					{
						all = l.getMembers();
						break;
					}
				}
			}

			ArrayList<Member> members = new ArrayList<Member>();
			for (Member member : all)
			{
				if (maxMembers > 0 && members.size() >= maxMembers)
				{
					break;
				}
				members.add(member);
			}
			return members;
		}
		catch (Exception e)
		{
			log.error("Unable to read the members of " + template.getColumnName() + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		}
		finally
		{
			if (ownAction)
			{
				disconnect(action);
			}
		}
	}

	/**
	 * The dimensions of a cube: their unique name and caption.
	 */
	public static List<Object[]> getCubeDimensions(Integer sourceId, String cubeName) throws ActionErrorsException
	{
		XMLAAction action = null;
		try
		{
			action = new XMLAAction(null, sourceId, "Dimensions of cube " + cubeName);
			Cube cube = action.getCube(cubeName);
			if (null == cube)
			{
				throw new Exception("Cube " + cubeName + " not found");
			}
			List<Object[]> dimensions = new ArrayList<Object[]>();
			for (Dimension dimension : cube.getDimensions())
			{
				dimensions.add(new Object[] { dimension.getUniqueName(), dimension.getCaption() });
			}
			return dimensions;
		}
		catch (Exception e)
		{
			log.error("Unable to read the dimensions of cube " + cubeName + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.metadata"), e);
		}
		finally
		{
			disconnect(action);
		}
	}

	/**
	 * The levels of a dimension of a cube (of all its hierarchies): their unique name and caption.
	 *
	 * @param dimName the name or unique name of the dimension
	 */
	public static List<Object[]> getCubeLevels(Integer sourceId, String cubeName, String dimName) throws ActionErrorsException
	{
		XMLAAction action = null;
		try
		{
			action = new XMLAAction(null, sourceId, "Levels of cube " + cubeName);
			Cube cube = action.getCube(cubeName);
			if (null == cube)
			{
				throw new Exception("Cube " + cubeName + " not found");
			}
			List<Object[]> levels = new ArrayList<Object[]>();
			for (Dimension dimension : cube.getDimensions())
			{
				if (!dimension.getName().equals(dimName) && !dimension.getUniqueName().equals(dimName))
				{
					continue;
				}
				for (Hierarchy hierarchy : dimension.getHierarchies())
				{
					for (Level level : hierarchy.getLevels())
					{
						levels.add(new Object[] { level.getUniqueName(), level.getCaption() });
					}
				}
			}
			return levels;
		}
		catch (Exception e)
		{
			log.error("Unable to read the levels of dimension " + dimName + " of cube " + cubeName + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.metadata"), e);
		}
		finally
		{
			disconnect(action);
		}
	}

	private static ReportFieldTemplateBean newTemplate(ReportViewBean rvb, String columnName, String caption, String description, int sqlType)
	{
		ReportFieldTemplateBean rftb = new ReportFieldTemplateBean();
		rftb.setColumnName(columnName);
		rftb.setShortDescription(null == caption ? columnName : caption);
		rftb.setLongDescription(null == description || description.length() == 0 ? rftb.getShortDescription() : description);
		MIReportProcess.getColumnType(sqlType, rftb, rvb.getSourceId(), null);
		rftb.setViewId(rvb.getViewId());
		rftb.setStatusCode("OPEN");
		rftb.setAccessCode("GLOBAL");
		rftb.setDisplayPermitted(Boolean.TRUE);
		rftb.setSortPermitted(Boolean.TRUE);
		rftb.setGroupingPermitted(Boolean.TRUE);
		rftb.setCalculationPermitted(Boolean.TRUE);
		return rftb;
	}

	private static int sqlType(Datatype datatype)
	{
		if (null == datatype)
		{
			return Types.NUMERIC;
		}
		switch (datatype)
		{
			case INTEGER:
			case UNSIGNED_INTEGER:
			case UNSIGNED_SHORT:
			case INT1:
			case INT2:
			case INT4:
				return Types.INTEGER;
			case LARGE_INTEGER:
				return Types.BIGINT;
			case STRING:
			case CHAR:
			case LCHR:
			case SSTR:
			case STRG:
			case VARC:
				return Types.VARCHAR;
			case DATS:
				return Types.DATE;
			case BOOLEAN:
				return Types.BOOLEAN;
			default:
				return Types.NUMERIC;
		}
	}

	private static Level findLevel(Cube cube, String uniqueName)
	{
		for (Hierarchy hierarchy : cube.getHierarchies())
		{
			for (Level level : hierarchy.getLevels())
			{
				if (level.getUniqueName().equals(uniqueName))
				{
					return level;
				}
			}
		}
		return null;
	}

	private static Hierarchy findHierarchy(Cube cube, String uniqueName)
	{
		for (Hierarchy hierarchy : cube.getHierarchies())
		{
			if (hierarchy.getUniqueName().equals(uniqueName))
			{
				return hierarchy;
			}
		}
		return null;
	}

	private static void disconnect(XMLAAction action)
	{
		try
		{
			if (null != action)
			{
				action.disconnect();
			}
		}
		catch (Exception e)
		{
			log.error(e, e);
		}
	}
}
