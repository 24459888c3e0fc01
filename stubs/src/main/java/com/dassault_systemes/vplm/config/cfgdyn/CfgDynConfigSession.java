package com.dassault_systemes.vplm.config.cfgdyn;

import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Stand-in for the host server's configuration-filter engine, which is not rebuilt. It computes
 * its answers from what it is given, by one plain rule:
 * - a filter value that starts with "CfgRev:" selects the revision whose id follows; every other
 *   filter value is a regular filter value;
 * - an effectivity check passes when one of the "|"-separated values of the compiled form is a
 *   regular filter value;
 * - a revision check with useCfgRev "true" passes only when "to" is a selected revision id, and
 *   passes otherwise.
 * Every check is recorded in the list of applied checks.
 */
public class CfgDynConfigSession
{
    private static final String CFG_REV_PREFIX = "CfgRev:";

    private String              _sSessionId;
    private String              _sCompoMatrix;
    private String              _sStaticMapping;
    private String              _sERWithMatrix;
    private String              _sStaticMappingOnInstance;
    private List<String>        _rootPath          = new ArrayList<String>();
    private List<String>        _filterValues      = new ArrayList<String>();
    private Map<String,String>  _compiledForms     = new LinkedHashMap<String,String>();
    private List<String>        _bufferedInstances = new ArrayList<String>();
    private List<String>        _appliedChecks     = new ArrayList<String>();

    public CfgDynConfigSession(Context context, String sessionId, String compoMatrix, String staticMapping, String erWithMatrix, String staticMappingOnInstance)
    {
        _sSessionId               = sessionId;
        _sCompoMatrix             = compoMatrix;
        _sStaticMapping           = staticMapping;
        _sERWithMatrix            = erWithMatrix;
        _sStaticMappingOnInstance = staticMappingOnInstance;
    }

    public boolean init(Context context, List<String> rootPathInstancesUUID, List<String> compiledFormList)
    {
        _rootPath = new ArrayList<String>();
        if (null != rootPathInstancesUUID)
        {
            _rootPath.addAll(rootPathInstancesUUID);
        }
        _filterValues = new ArrayList<String>();
        if (null != compiledFormList)
        {
            _filterValues.addAll(compiledFormList);
        }
        return true;
    } // --- fin init

    public boolean isThereRegularFilter()
    {
        return !regularFilters().isEmpty();
    }

    public boolean isThereConfigRevisionFilter()
    {
        return _filterValues.size() > regularFilters().size();
    }

    public boolean isThereSomeCompositionMatrix()
    {
        return null != _sCompoMatrix;
    }

    public boolean isFlagExpandERWithMatrixActivated()
    {
        return "true".equalsIgnoreCase(_sERWithMatrix);
    }

    public boolean applyFilter(Context context, String from, String rel, String to, String hasStaticMapping, String compiledForm, String refFromFlag, String refToFlag)
    {
        return check("applyFilter", from, rel, to, matchesRegularFilter(compiledForm));
    }

    public boolean applyFilterUnifiedEffectivity(Context context, String from, String rel, String to, String hasStaticMapping, String compiledForm, String refFromFlag, String refToFlag)
    {
        return check("applyFilterUnifiedEffectivity", from, rel, to, matchesRegularFilter(compiledForm));
    }

    public boolean applyFilterER(Context context, String from, String rel, String to, String compiledForm, String erFromFlag, String erToFlag)
    {
        return check("applyFilterER", from, rel, to, matchesRegularFilter(compiledForm));
    }

    public boolean applyCfgRevFilter(Context context, String from, String rel, String to, String useCfgRev)
    {
        return check("applyCfgRevFilter", from, rel, to, selectsRevision(to, useCfgRev));
    }

    public boolean applyCfgRevAndRegularFiltersWithNoCompMatrix(Context context, String from, String rel, String to, String useCfgRev)
    {
        return check("applyCfgRevAndRegularFiltersWithNoCompMatrix", from, rel, to, selectsRevision(to, useCfgRev));
    }

    public void initRootIfNeeded(Context context, String from, String irpcFromFlag, String erFromFlag)
    {
        if (_rootPath.contains(from) && !_compiledForms.containsKey(from)
                && ("true".equalsIgnoreCase(irpcFromFlag) || "true".equalsIgnoreCase(erFromFlag)))
        {
            _compiledForms.put(from, String.join("|", regularFilters()));
        }
    } // --- fin initRootIfNeeded

    public String getCompiledForm(String pid)
    {
        return _compiledForms.get(pid);
    }

    public void buffer(Context context, String from, String rel, String to, String hasStaticMapping, String compiledForm, String irpcFromFlag, String erFromFlag, String irpcToFlag, String erToFlag, String last)
    {
        _bufferedInstances.add(from + " " + rel + " " + to + " " + hasStaticMapping + " " + compiledForm + " "
                + irpcFromFlag + " " + erFromFlag + " " + irpcToFlag + " " + erToFlag + " " + last);
    } // --- fin buffer

    public void releaseAllCfgFilters(Context context)
    {
        _filterValues.clear();
        _compiledForms.clear();
        _bufferedInstances.clear();
        _appliedChecks.clear();
    } // --- fin releaseAllCfgFilters

    public void display()
    {
        for (String sLine : state())
        {
            ConfigTrace.Trace("CfgDynConfigSession", sLine);
        }
    } // --- fin display

    public void print(Context context)
    {
        for (String sLine : state())
        {
            System.out.println(sLine);
        }
    } // --- fin print

    private List<String> state()
    {
        List<String> lines = new ArrayList<String>();
        lines.add("session " + _sSessionId);
        lines.add("  compoMatrix             : " + _sCompoMatrix);
        lines.add("  staticMapping           : " + _sStaticMapping);
        lines.add("  ERWithMatrix            : " + _sERWithMatrix);
        lines.add("  staticMappingOnInstance : " + _sStaticMappingOnInstance);
        lines.add("  rootpath                : " + _rootPath);
        lines.add("  filter                  : " + _filterValues);
        lines.add("  compiled forms          : " + _compiledForms);
        for (String sLine : _bufferedInstances)
        {
            lines.add("  buffered " + sLine);
        }
        for (String sLine : _appliedChecks)
        {
            lines.add("  applied " + sLine);
        }
        return lines;
    } // --- fin state

    private List<String> regularFilters()
    {
        List<String> regular = new ArrayList<String>();
        for (String sValue : _filterValues)
        {
            if (!sValue.startsWith(CFG_REV_PREFIX))
            {
                regular.add(sValue);
            }
        }
        return regular;
    } // --- fin regularFilters

    private boolean matchesRegularFilter(String compiledForm)
    {
        if (null != compiledForm)
        {
            List<String> regular = regularFilters();
            for (String sValue : compiledForm.split("\\|"))
            {
                if (regular.contains(sValue))
                {
                    return true;
                }
            }
        }
        return false;
    } // --- fin matchesRegularFilter

    private boolean selectsRevision(String to, String useCfgRev)
    {
        return !"true".equalsIgnoreCase(useCfgRev) || _filterValues.contains(CFG_REV_PREFIX + to);
    }

    private boolean check(String sMethod, String from, String rel, String to, boolean result)
    {
        _appliedChecks.add(sMethod + " " + from + " " + rel + " " + to + " -> " + result);
        return result;
    }
} // --- fin CfgDynConfigSession
