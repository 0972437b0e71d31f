-- The job database of the pipeline manager (PostgreSQL). Safe to load again.
CREATE TABLE IF NOT EXISTS job_summary (
    job_id            varchar(64) PRIMARY KEY,
    job_type          integer     NOT NULL,  -- 0 workflow, 3 design, 4 download design VCF, 5 reference import
    status            varchar(32) NOT NULL,  -- Waiting, Running, Completed, Failed, Aborted
    host_name         varchar(255),          -- the machine that the job is meant for
    execution_context text,                  -- JSON, as carried by the queue messages
    created_at        timestamp   NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS client_connection_info (
    client_name       varchar(255) PRIMARY KEY,
    connection_status varchar(32),           -- Started, Stopped
    number_of_jobs    integer      NOT NULL DEFAULT 0,
    is_private        boolean      NOT NULL DEFAULT false,
    last_start_time   timestamp,
    last_stop_time    timestamp
);

CREATE TABLE IF NOT EXISTS gpr_design_details (
    design_id varchar(64) PRIMARY KEY,
    status    varchar(32)                    -- Ready and Failed are messages 151474 and 150463
);

CREATE TABLE IF NOT EXISTS reference_import (
    job_id varchar(64) PRIMARY KEY,
    status varchar(32) NOT NULL              -- InProgress, Completed, Failed
);
