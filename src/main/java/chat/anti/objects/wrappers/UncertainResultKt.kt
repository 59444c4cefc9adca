package chat.anti.objects.wrappers
