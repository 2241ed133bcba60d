/*
 * Creates user-input parameter handlers and custom formatters from class names by reflection, and
 * turns a handler's parameters into the option views a form shows. Creation failures are logged
 * and give null rather than an exception, and the list builder returns null for a null handler, so
 * callers must check for null. It also flattens a report field's merged format parameters into a
 * plain key-to-value map.
 */
package com.brinorix.mi.process;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.models.report.OptionViewInitModel;
import com.brinorix.util.BinaryClassLoaderCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class UserInputParametersProcess {

    static Category LOG = Category.getInstance(UserInputParametersProcess.class.getName());

    public static ArrayList<OptionViewInitModel> buildViewListFromInputParameters(String className, Map<String, String> paramValuesMap) {
        //instantiate the class
        UserInputParameters userInputParams = null;

        try {
            // Looks in BinaryClassLoaderCache first and falls back to Class.forName with the
            // default loader. The class needs an accessible no-arg constructor and must implement
            // UserInputParameters; a failed cast is caught by the general catch.
            Class clzz = BinaryClassLoaderCache.getInstance().getClass(null, className);
            if (clzz != null) {
                userInputParams = (UserInputParameters) clzz.newInstance();
            } else {
                userInputParams = (UserInputParameters) (Class.forName(className).newInstance());
            }
        } catch (InstantiationException ex) {
            LOG.error(ex, ex);
        } catch (IllegalAccessException ex) {
            LOG.error(ex, ex);
        } catch (ClassNotFoundException ex) {
            LOG.error(ex, ex);
        } catch (Exception ex) {
            LOG.error(ex, ex);
        }

        // Still runs after a creation failure, in which case the null handler yields a null list.
        return buildViewListFromUserInputParameters(userInputParams, paramValuesMap);
    }

    public static ArrayList<OptionViewInitModel> buildViewListFromUserInputParameters(UserInputParameters userInputParams,
            Map<String, String> paramValuesMap) {
        ArrayList<OptionViewInitModel> optionsList = null;

        // A null handler or a null parameter list gives null; an empty parameter list gives an
        // empty list.
        if (userInputParams != null 
                && userInputParams.getParameters() != null) {
            optionsList = new ArrayList<OptionViewInitModel>();
            String keyValue = null;

            for (UserInputParameters.Parameter param : userInputParams.getParameters()) {
                keyValue = param.getUniqueKey();

                // Values are pushed into the handler in parameter order before each required
                // check; a key missing from the map sets null.
                if (paramValuesMap != null) {
                    userInputParams.setParameterValue(keyValue, paramValuesMap.get(keyValue));
                }

                // Only required parameters become option views, each recording whether other
                // parameters depend on it.
                if (userInputParams.isParameterRequired(keyValue)) {
                    optionsList.add(new OptionViewInitModel(param, userInputParams.hasDependentParameters(keyValue)));
                }
            }
        }

        return optionsList;
    }

    /**
     * 
     * Puts ReportFieldParameters into a single Map for a ReportFieldBean.
     * 
     * @param reportWrapper report holding the field parameters
     * @param rfb ReportFieldBean
     * @return Map<String, String> Map of format parameters
     */
    public static Map<String, String> getMappedFormatParameters(ReportWrapperBean reportWrapper, ReportFieldBean rfb) {
        ReportFieldParameterBean rfpb = null;
        Map<String, String> returnMap = null;

        if (reportWrapper != null && rfb != null) {
            returnMap = new HashMap<String, String>();

            // The merged map's own keys are ignored; each bean's parameter key is used instead, so
            // when two beans share a parameter key, the one iterated later wins. Null is returned
            // when the wrapper or the field is null.
            Map<String, ReportFieldParameterBean> fieldFormatParams = reportWrapper.getMergedFieldParameters(rfb.getFieldId(), rfb.getCustomDataType());
            for(String key:fieldFormatParams.keySet()) {
                rfpb = fieldFormatParams.get(key);
                returnMap.put(rfpb.getParameterKey(), rfpb.getParameterValue());
            }
        }
        
        return returnMap;
    }

    public static CustomFormatter getCustomFormatter(String formatterClassName) {
        CustomFormatter formatter = null;

        try {

            // Uses only Class.forName, with no loader cache lookup; runtime exceptions, such as a
            // ClassCastException for a class that is not a CustomFormatter, are not caught and
            // reach the caller.
            formatter = (CustomFormatter) Class.forName(formatterClassName).newInstance();

        } catch (InstantiationException ex) {
            LOG.error(ex, ex);
        } catch (IllegalAccessException ex) {
            LOG.error(ex, ex);
        } catch (ClassNotFoundException ex) {
            LOG.error(ex, ex);
        }

        return formatter;
    }
}
