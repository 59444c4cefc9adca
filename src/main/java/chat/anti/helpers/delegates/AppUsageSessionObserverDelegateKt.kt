package chat.anti.helpers.delegates
