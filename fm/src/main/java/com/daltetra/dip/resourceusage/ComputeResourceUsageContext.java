/*
 * Describes which piece of work a resource-usage measurement belongs to: a type tag plus the
 * identifiers that locate that work. Each static factory builds a context through the
 * package-private constructor and sets type. It copies the caller's identity from
 * AuthCtx.getIdentifier and fills only the identifier fields that fit its type, leaving every
 * other field null. Fields are public and mutable, so code holding a context can still change it
 * after a factory returns it.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.security.AuthCtx;

public class ComputeResourceUsageContext {

    /**
     * One constant per kind of work; UNKNOWN is the only one that no factory in this class
     * produces.
     */
    public enum ComputeResourceUsageContextType {
        JOB_MAIN_PROCESS, JOB_DEPS_COMPUTATION, JOB_ACTIVITY, CONTINUOUS_ACTIVITY,
        SQL_NOTEBOOK, SQL_STREAMING,
        POOLED_SPARKSQL_CONNECTION, ANALYSIS_ML_TRAIN, SAVED_MODEL_OPERATION, MODEL_EVALUATION_OPERATION, JUPYTER_NOTEBOOK_KERNEL, WEBAPP_BACKEND, EDA, API_DEPLOYER_DEPLOYMENT,
        CODE_STUDIO, DATASET_SAMPLE_BUILD, DATASET_CHARTS, DATASET_CLEARING, DATASET_OR_CONNECTION_TESTING, METRICS, PROMPT_STUDIO, CONTAINERIZED_DSS_ENGINE, SCENARIO_TRIGGER,
        UNKNOWN
    }
    public ComputeResourceUsageContextType type;
    /**
     * Every factory copies this from AuthCtx.getIdentifier, so a null authCtx makes any factory
     * throw NullPointerException.
     */
    public String authIdentifier;
    public String projectKey;
    public String jobId;
    public String activityId;
    public String activityType;
    /**
     * Set by the EDA, sample build, charts, metrics, clearing and testing factories; forEDA stores
     * the smart name it is given.
     */
    public String datasetName;
    public String recipeType;
    public String recipeName;
    public String scenarioId;
    public String stepId;
    public String triggerId;
    public String webappId;
    public String analysisId;
    public String savedModelId;
    public String savedModelVersionId;
    public String mesId;
    public String evaluationId;
    /**
     * Filled together with analysisId and sessionId only for ML training contexts.
     */
    public String mlTaskId;
    public String sessionId;
    public String sqlNotebookId;
    public String jupyterNotebookId;
    public String jupyterSessionId;
    public String codeStudioId;
    public String codeStudioTemplateId;
    public String promptStudioId;
    /**
     * Three ids on one declaration, filled together only by forAPIDeployerDeployment.
     */
    public String apiDeployerInfraId, apiDeployerServiceId, apiDeployerDeploymentId;
    public String sparkConf;
    public String connection;
    public String query;

    /**
     * Package-private, so code outside this package can get an instance only through the
     * factories; a context built here directly has a null type and null ids.
     */
    ComputeResourceUsageContext() {

    }

    /**
     * Job-level context holding project key and job id but no activity id, unlike forJobActivity.
     */
    public static ComputeResourceUsageContext forJobMainProcess(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_MAIN_PROCESS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        return ctx;
    }

    /**
     * Fills the same fields as forJobMainProcess, so the two contexts differ only by their type.
     */
    public static ComputeResourceUsageContext forJobDepsComputation(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_DEPS_COMPUTATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        return ctx;
    }

    /**
     * Locates one activity inside a job by project key, job id and activity id.
     */
    public static ComputeResourceUsageContext forJobActivity(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_ACTIVITY;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        ctx.activityId = activityId;
        return ctx;
    }

    /**
     * Takes the same arguments and fills the same fields as forJobActivity; only the
     * CONTAINERIZED_DSS_ENGINE type tells the two apart.
     */
    public static ComputeResourceUsageContext forCDE(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.CONTAINERIZED_DSS_ENGINE;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        ctx.activityId = activityId;
        return ctx;
    }

    /**
     * A continuous activity carries project key and activity id but no job id.
     */
    public static ComputeResourceUsageContext forContinuousActivity(AuthCtx authCtx, String projectKey, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.CONTINUOUS_ACTIVITY;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.activityId = activityId;
        return ctx;
    }

    /**
     * Training in an analysis, located by analysis id, ML task id and session id under the project
     * key.
     */
    public static ComputeResourceUsageContext forAnalysisMLTrain(AuthCtx authCtx, String projectKey, String analysisId, String mlTaskId, String sessionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.ANALYSIS_ML_TRAIN;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.analysisId = analysisId;
        ctx.mlTaskId = mlTaskId;
        ctx.sessionId = sessionId;
        return ctx;
    }

    /**
     * Points at one version of a saved model through savedModelId and savedModelVersionId.
     */
    public static ComputeResourceUsageContext forSavedMLOperation(AuthCtx authCtx, String projectKey, String savedModelId, String savedModelVersionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SAVED_MODEL_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.savedModelId = savedModelId;
        ctx.savedModelVersionId = savedModelVersionId;
        return ctx;
    }

    /**
     * The id argument is stored in mesId, next to the evaluation id.
     */
    public static ComputeResourceUsageContext forModelEvaluationOperation(AuthCtx authCtx, String projectKey, String id, String evaluationId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.MODEL_EVALUATION_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.mesId = id;
        ctx.evaluationId = evaluationId;
        return ctx;
    }

    /**
     * Only type and authIdentifier are set; a pooled connection context carries no project key.
     */
    public static ComputeResourceUsageContext forPooledSparkSQLConnection(AuthCtx authCtx) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.POOLED_SPARKSQL_CONNECTION;
        ctx.authIdentifier = authCtx.getIdentifier();
        return ctx;
    }

    /**
     * The notebook id goes to sqlNotebookId, not jupyterNotebookId.
     */
    public static ComputeResourceUsageContext forSQLNotebook(AuthCtx authCtx, String projectKey, String notebookId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SQL_NOTEBOOK;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.sqlNotebookId = notebookId;
        return ctx;
    }

    /**
     * Notebook and session ids go to the jupyter-prefixed fields, so sessionId, which ML training
     * uses, stays null here.
     */
    public static ComputeResourceUsageContext forJupyterNotebookKernel(AuthCtx authCtx, String projectKey, String notebookId, String sessionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JUPYTER_NOTEBOOK_KERNEL;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jupyterNotebookId = notebookId;
        ctx.jupyterSessionId = sessionId;
        return ctx;
    }

    /**
     * datasetSmartName is stored unchanged in datasetName.
     */
    public static ComputeResourceUsageContext forEDA(AuthCtx authCtx, String projectKey, String datasetSmartName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.EDA;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetSmartName;
        return ctx;
    }

    /**
     * Webapp backend context, keyed by project key and webapp id.
     */
    public static ComputeResourceUsageContext forWebappBackend(AuthCtx authCtx, String projectKey, String webappId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.WEBAPP_BACKEND;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.webappId = webappId;
        return ctx;
    }

    /**
     * Deployer contexts carry no project key; the infra, service and deployment ids fill the three
     * apiDeployer fields in that order.
     */
    public static ComputeResourceUsageContext forAPIDeployerDeployment(AuthCtx authCtx, String infra, String service, String deployment) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.apiDeployerInfraId = infra;
        ctx.apiDeployerServiceId = service;
        ctx.apiDeployerDeploymentId = deployment;
        return ctx;
    }

    /**
     * Code studio instance plus the template it was built from, stored in codeStudioTemplateId.
     */
    public static ComputeResourceUsageContext forCodeStudio(AuthCtx authCtx, String projectKey, String codeStudioId, String templateId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.CODE_STUDIO;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.codeStudioId = codeStudioId;
        ctx.codeStudioTemplateId = templateId;
        return ctx;
    }

    /**
     * Sample builds record the dataset name under the project key.
     */
    public static ComputeResourceUsageContext forDatasetSampleBuild(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_SAMPLE_BUILD;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }

    /**
     * Only the project key is set; no dataset or connection is recorded.
     */
    public static ComputeResourceUsageContext forSqlStreaming(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SQL_STREAMING;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        return ctx;
    }

    /**
     * Same project key and dataset name pattern as the sample build, told apart only by type.
     */
    public static ComputeResourceUsageContext forDatasetCharts(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_CHARTS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }

    /**
     * Metrics contexts reuse datasetName under the project key; only the type marks them as
     * metrics.
     */
    public static ComputeResourceUsageContext forMetrics(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.METRICS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }

    /**
     * Clearing contexts also carry only project key and dataset name.
     */
    public static ComputeResourceUsageContext forDatasetClearing(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_CLEARING;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }

    /**
     * Fills datasetName only; the connection field stays null for this type as built here.
     */
    public static ComputeResourceUsageContext forDatasetOrConnectionTesting(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_OR_CONNECTION_TESTING;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }

    /**
     * Prompt studio context: project key and prompt studio id.
     */
    public static ComputeResourceUsageContext forPromptStudio(AuthCtx authCtx, String projectKey, String promptStudioId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.PROMPT_STUDIO;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.promptStudioId = promptStudioId;
        return ctx;
    }

    /**
     * Only scenarioId is set among the scenario fields; stepId and triggerId stay null.
     */
    public static ComputeResourceUsageContext forScenarioTrigger(AuthCtx authCtx, String projectKey, String scenarioId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SCENARIO_TRIGGER;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.scenarioId = scenarioId;
        return ctx;
    }

}
