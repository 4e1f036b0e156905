/*
 * Builds one DPML script document from the flows of the configuration passed as arg:config. Each
 * request of each flow is copied in, with its name and the ref attributes of its direct children
 * prefixed by the flow id. Once a flow's requests have been added, its last request is renamed to
 * the bare flow id, and refs that named it in the script are updated to match. Flows are handled
 * in the order the raw configuration lists them.
 */
package org.dorvitor.lang.ncode;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * active:ToDPML: the DPML script of a configuration's flows. Each flow holds DPML request
 * elements; in the script their names and references get the flow id as prefix ("flow.name") and
 * the flow's last request is named by the flow id, so active:dpml answers a flow by its id.
 */
public class ToDPMLAccessor extends StandardAccessorImpl
{
    public ToDPMLAccessor()
    {
        declareThreadSafe();
    }

    @Override
    public void onSource(INKFRequestContext aContext) throws Exception
    {
        // The argument must already be an NCODEConfig object, since it is cast without
        // transreption; any other representation makes the cast fail.
        NCODEConfig config = (NCODEConfig) aContext.source("arg:config");
        Document script = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element dpml = (Element) script.appendChild(script.createElement("dpml"));
        for (IHDSNode flow : config.getRawConfig().getNodes("/cde/flow__A/flow"))
        {
            String id = (String) flow.getFirstValue("id");
            Element last = null;
            for (IHDSNode request : flow.getNodes("request"))
            {
                // importNode with deep = true copies the converted request and its whole subtree
                // into the script document, so it can be appended there.
                last = (Element) script.importNode(HDSFactory.toDOM(request).getDocumentElement(), true);
                // Flow f1 with a request named r gives f1.r; a request without a name attribute
                // gives "f1.", since getAttribute returns an empty string.
                last.setAttribute("name", id + "." + last.getAttribute("name"));
                for (Node n = last.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    // Only direct children are checked, and an absent ref reads as an empty string
                    // and is skipped.
                    if (n instanceof Element && !((Element) n).getAttribute("ref").isEmpty())
                    {
                        ((Element) n).setAttribute("ref", id + "." + ((Element) n).getAttribute("ref"));
                    }
                }
                dpml.appendChild(last);
            }
            // A flow with no requests adds nothing to the script and is not renamed.
            if (last != null)
            {
                String name = last.getAttribute("name");
                last.setAttribute("name", id);
                // Scans every request already in the script, not only this flow's: for flow f1
                // whose last request was f1.r2, each direct child with ref f1.r2 is changed to ref
                // f1.
                for (Node n = dpml.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling())
                    {
                        if (a instanceof Element && ((Element) a).getAttribute("ref").equals(name)) ((Element) a).setAttribute("ref", id);
                    }
                }
            }
        }
        aContext.createResponseFrom(script);
    }
}
