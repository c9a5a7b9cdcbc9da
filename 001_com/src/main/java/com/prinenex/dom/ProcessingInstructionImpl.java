/*
 * A processing-instruction node that keeps its target as the node name and its data as the node
 * value. setData replaces the value, and cloneNode copies both whatever deep is.
 */
package com.prinenex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class ProcessingInstructionImpl extends BaseNode implements org.w3c.dom.ProcessingInstruction{
	
	public ProcessingInstructionImpl(String target, String data) {
		super(PROCESSING_INSTRUCTION_NODE, target, data);
	  }

	  public String getTarget() {
	    return name;
	  }

      public String getData(){
    	return value;
      }

      public void setData(String data) throws DOMException {
        this.value = data;
      }

      public Node cloneNode(boolean deep) {
        return new ProcessingInstructionImpl(name, value);
      }

      public BaseNode cloneNode( org.w3c.dom.Node owner, boolean deep) {
          throw new NotYetImplementedException();
      }
  }
