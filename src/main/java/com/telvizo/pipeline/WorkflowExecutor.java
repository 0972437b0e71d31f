/*
 * Starts a job's workflow process, first writing its jobInput JSON through PipelineUtil when
 * needed: one overload writes it for job types 0, 2 and 5, and the other rebuilds arguments from a
 * context string and writes it only if jobInput.json is absent.
 */
package com.telvizo.pipeline;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ProcessCreator;

import java.io.File;

public class WorkflowExecutor
{
	public static boolean startWorkflowEngine(JobArguments jobArguments)
	{
		if (jobArguments.getJobType() == 0 || jobArguments.getJobType() == 2 || jobArguments.getJobType() == 5)
		{
			boolean isAutoPP = true;
			// Only the first data entry's job type name is checked, case-insensitively;
			// reAnnotationJob clears isAutoPP.
			if (jobArguments.getSureCallDataFile().getDataList().get(0).getJobTypeName().equalsIgnoreCase("reAnnotationJob"))
			{
				isAutoPP = false;
			}
			
			// create jobInput
			PipelineUtil.createJobJSONFile(jobArguments, isAutoPP);	
		}
				
		return ProcessCreator.startWorkflowProcess(jobArguments);
	}
	
	public static boolean startWorkflowEngine(String jobID,String sampleId, String jobExecutionContext) 
	{
		
		JobArguments jobArguments = JobArguments.generateJobArguments(jobExecutionContext);
		String droplocation = jobArguments.getUNCJobFolder();
		// The path is joined without a separator, so the folder string must end with one.
		boolean inputExist = new File(droplocation + "jobInput.json").exists();
		if (!inputExist)
		{
			boolean isAutoPP = true;
			if (jobArguments.getSureCallDataFile().getDataList().get(0).getJobTypeName().equalsIgnoreCase("reAnnotationJob"))
			{
				isAutoPP = false;
			}
			
			//create json input file
			PipelineUtil.createJobJSONFile(jobArguments, isAutoPP);
		}
		
		return ProcessCreator.startWorkflowProcess(jobID, true, jobArguments.getSampleInfoList(), jobArguments);
	}
}
