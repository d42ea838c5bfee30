-- Tables of the flow engine (H2). Table names are the entity classes' simple names,
-- columns their bean property names (unquoted, so H2 stores them in upper case).

CREATE TABLE IF NOT EXISTS FlowInstanceEntity (
	instanceId BIGINT NOT NULL PRIMARY KEY,
	flowId INT,
	flowTag VARCHAR,
	title VARCHAR,
	state INT,
	startTime TIMESTAMP,
	endTime TIMESTAMP,
	mainStepId BIGINT,
	creator VARCHAR
);

-- one row per (step, previous step)
CREATE TABLE IF NOT EXISTS FlowStepEntity (
	stepId BIGINT NOT NULL,
	preStepId BIGINT NOT NULL,
	groupId BIGINT,
	topStepId BIGINT,
	instanceId BIGINT,
	nodeId VARCHAR,
	nodeName VARCHAR,
	waitForGroup VARCHAR,
	state INT,
	receiver VARCHAR,
	receiverName VARCHAR,
	dealerName VARCHAR,
	sourceName VARCHAR,
	receiveTime TIMESTAMP,
	acceptTime TIMESTAMP,
	disposeTime TIMESTAMP,
	showTime TIMESTAMP,
	lastStep BOOLEAN,
	PRIMARY KEY (stepId, preStepId)
);
CREATE INDEX IF NOT EXISTS FlowStepEntity_instanceId ON FlowStepEntity (instanceId);
CREATE INDEX IF NOT EXISTS FlowStepEntity_groupId ON FlowStepEntity (groupId);

CREATE TABLE IF NOT EXISTS FlowContextEntity (
	instanceId BIGINT NOT NULL PRIMARY KEY,
	flowContext BLOB
);
