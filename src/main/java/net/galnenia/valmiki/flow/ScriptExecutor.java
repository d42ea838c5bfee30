/*
 * Runs a flow script of any language type against a ScriptContext and reads its result as a
 * receiver list or a boolean condition. execute clears the context's routing lists and runs the
 * type's start file once per context. It then runs the init file, the matching child scripts and
 * the main script together in one engine call, with the context map as bindings.
 * calculateReceiverList and calculateCondition wrap execute and convert its result.
 */
package net.galnenia.valmiki.flow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.MessageException;
import net.galnenia.commons.util.SystemConfig;

public final class ScriptExecutor 
{
	private ScriptExecutor() 
	{

	}

	public static Object execute(Script script,ScriptContext context,List<Script> childScripts) throws Exception 
	{
		// Cleared first so the send-to, pass and copy lists afterwards hold only this run's picks.
		context.getSendToNodeIds().clear();
		context.getPassers().clear();
		context.getCopiers().clear();
		String type = script.getType();
		
		if (!context.isScriptInited(type)) //当脚本对象未曾经初始化
		{
			File startScriptPath = new File(SystemConfig.getInstance().getRealPath("/valmiki/scripts/start." + type));
			if (startScriptPath.exists()) { //如果存在初始化脚本
				BeanUtils.executeScript(type, context.getScriptContextMap(), new String[]{IOUtils.fileToString(startScriptPath)}); //执行初始化脚本
			}
			// Marked even when no start file exists, so the file check is not repeated for this
			// type on this context.
			context.setScriptInited(type); //标记执行开始脚本
		}
		
		
		List<String> scriptList = null;

		// Unlike the start file, the init file is read and run on every call.
		File initScriptPath = new File(SystemConfig.getInstance().getRealPath("/valmiki/scripts/init." + type));
		if (initScriptPath.exists()) {//当存在初始化脚本
			scriptList = new ArrayList<>();
			scriptList.add(IOUtils.fileToString(initScriptPath));//添加初始化脚本
		}
		
		if (childScripts != null && !childScripts.isEmpty()) {//如果存在子脚本对象
			//寻找脚本类别相同的子脚本，加入脚本序列
			for (Script childScript : childScripts) 
			{
				// Children of other types are skipped; matching ones keep their given order.
				if (childScript.getType().equals(type))
				{
					if (scriptList == null) 
					{
						scriptList = new ArrayList<>();
					}
					scriptList.add(childScript.getScript()); //加入子脚本
				}
			}
		}
		
		if (scriptList == null) //当没有设置初始化和子脚本对象
		{
			scriptList = Collections.singletonList(script.getScript()); //脚本列表为对应的脚本
		}
		else
		{
			scriptList.add(script.getScript()); //脚本列表为所有相关脚本，而且应该第一个执行初始化脚本，然后执行子脚本，最后执行原脚本
		}
		long time = System.currentTimeMillis();
		
		//执行脚本
		Object result = BeanUtils.executeScript(type, context.getScriptContextMap(), scriptList.toArray(new String[scriptList.size()]));
		
		time = System.currentTimeMillis() - time;
		
		// Runs longer than one second are logged together with the script text.
		if (time > 1000) 
		{
			SystemConfig.info("call script overtime " + time + "ms\n" + script.getScript());
		}
		
		return result;
	}

	public static NodeReceiverList calculateReceiverList(Script script,
			ScriptContext context,List<Script> childScripts) throws Exception {	
		if (script == null) 
		{
			return NodeReceiverList.EMPTYRECEIVERLIST;
		}
		
		//执行脚本
		Object result = execute(script,context,childScripts);
		
		// Null means no receivers; a String result is thrown as a MessageException carrying that
		// text, and any other type is an error.
		if (result == null)
		{
			return NodeReceiverList.EMPTYRECEIVERLIST;
		}
		
		if (result instanceof NodeReceiverList)
		{
			return (NodeReceiverList)result;
		}
		
		//脚本返回字符串时作为错误信息抛出
		if (result instanceof String)
		{
			throw new MessageException((String)result);
		}
		else
		{
			throw new WorkFlowException("result type of script is not NodeReceiverList");
		}
	}
	
	public static boolean calculateCondition(Script script, ScriptContext context,List<Script> childScripts) 
			throws Exception {
		// A missing script counts as true.
		return script == null ? true : DataConvert.toBoolean(execute(script,context,childScripts));
	}

}
